/*
 * Carries a clock status reply: Gson fills the current local time, two clock-in date strings, the
 * clocked-in flag, an interface name, org items and a department, on top of the inherited success
 * fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClockStatusResponse extends ResponseBase {
  @SerializedName("CurrentLocalDateTime")
    public String LocalDateTime;
  @SerializedName("ClockInDateShort")
    public String ClockInDateShort;
  @SerializedName("ClockInDateWithYear")
    public String ClockInDateWithYear;
  /**
   * Boxed Boolean, so it stays null when the key is absent and must be checked before unboxing.
   */
  @SerializedName("IsClockedIn")
    public Boolean IsClockedIn;
  @SerializedName("InterfaceName")
    public String InterfaceName;
  @SerializedName("OrgItems")
    public ArrayList<CoOrgItem> OrgItems;
  @SerializedName("Department")
    public CoDepartment Department;

}
