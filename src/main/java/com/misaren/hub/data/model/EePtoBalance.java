/*
 * Pairs a PTO bucket with hours taken and hours available; both doubles read 0 when absent.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class EePtoBalance {
	@SerializedName("CoPtoBucket")
	public CoPtoBucket Bucket;

	@SerializedName("HoursTaken")
	public double HoursTaken;

	@SerializedName("AvailableHours")
	public double AvailableHours;
}
