/*
 * Names one PTO bucket by protected web id and name; IsActive reads false when its key is absent.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class CoPtoBucket {
	@SerializedName("ProtectedWebID")
	public String ProtectedWebId;

	@SerializedName("Name")
	public String Name;

	@SerializedName("IsActive")
	public boolean IsActive;
}
