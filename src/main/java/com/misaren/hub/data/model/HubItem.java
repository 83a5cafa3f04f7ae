/*
 * Describes one hub item: two protected ids, name, reference, description, file size, content
 * type, file name, type id, and flags for active, visibility, employee-specific and read receipt.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class HubItem {
	/**
	 * ProtectedWebID fills HubItemId, and ProtectedBucketItemID below fills BucketItemId.
	 */
	@SerializedName("ProtectedWebID")
	public String HubItemId;

	@SerializedName("ProtectedBucketItemID")
	public String BucketItemId;

	@SerializedName("Name")
	public String Name;

	@SerializedName("Reference")
	public String Reference;

	@SerializedName("Description")
	public String Description;

	@SerializedName("FileSizeInKB")
	public long FileSizeInKB;

	@SerializedName("ContentType")
	public String ContentType;

	@SerializedName("FileName")
	public String FileName;

	@SerializedName("TypeID")
	public int TypeId;

	/**
	 * These primitive booleans read false whenever their keys are missing from the JSON.
	 */
	@SerializedName("IsActive")
	public boolean IsActive;

	@SerializedName("IsVisibleToEe")
	public boolean IsVisibleToEe;

	@SerializedName("IsEeSpecificItem")
	public boolean IsEeSpecificItem;

	@SerializedName("RequiresReadReceipt")
	public boolean RequiresReadReceipt;
	
}
