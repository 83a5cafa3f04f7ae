/*
 * Summarizes one PTO request: request date, PTO name, total hours, and the days it covers as a
 * list of strings.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PtoRequestSummary {

	@SerializedName("RequestDate")
	public String RequestDate;

	@SerializedName("PtoName")
	public String PtoName;

	@SerializedName("TotalHours")
	public double TotalHours;

	@SerializedName("PtoDays")
	public ArrayList<String> PtoDays;

}
