/*
 * Describes one delivery history entry: its id, tag id, event date, active flag, file name and
 * file size.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class HistoryItem {
	@SerializedName("DeliveryItemID")
	public String HistoryItemId;

	@SerializedName("TagID")
	public int TagId;

	@SerializedName("EventDate")
	public String EventDate;

	@SerializedName("IsActive")
	public boolean IsActive;

	@SerializedName("FileName")
	public String FileName;

	/**
	 * Size in kilobytes as a long; reads 0 when the key is absent.
	 */
	@SerializedName("FileSizeInKB")
	public long FileSizeInKB;
	
}
