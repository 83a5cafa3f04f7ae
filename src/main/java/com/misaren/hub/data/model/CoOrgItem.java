/*
 * Describes one org item by id, code and name, with the group name and level number that place it,
 * all filled by Gson.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoOrgItem implements Serializable {
    @SerializedName("OrgItemID")
    public String OrgItemId;

    @SerializedName("OrgItemCode")
    public String OrgItemCode;

    @SerializedName("OrgItemName")
    public String OrgItemName;

    @SerializedName("OrgGroupName")
    public String OrgGroupName;

    @SerializedName("LevelNumber")
    public Integer LevelNumber;
}
