/*
 * Carries org groups, each holding its own items, and a separate department list, plus inherited
 * success fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrgGroupsAndItemsResponse extends ResponseBase {
    @SerializedName("CoOrgGroups")
    public ArrayList<CoOrgGroup> OrgGroups;    

    @SerializedName("CoDepartments")
    public ArrayList<CoDepartment> Departments;		
}
