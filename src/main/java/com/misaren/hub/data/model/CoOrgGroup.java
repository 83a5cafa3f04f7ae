/*
 * Describes one org group level: Gson reads its level number, name, two time-entry flags and the
 * org items listed under it. The boxed Integer and Boolean fields stay null when their keys are
 * absent.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CoOrgGroup implements Serializable {
    @SerializedName("LevelNumber")
    public Integer LevelNumber;

    @SerializedName("OrgGroupName")
    public String OrgGroupName;

    @SerializedName("IsTimeEntryRequired")
    public Boolean IsTimeEntryRequired;

    @SerializedName("IsTimeEntryVisible")
    public Boolean IsTimeEntryVisible;

    @SerializedName("OrgItems")
    public ArrayList<CoOrgItem> OrgItems;
}
