/*
 * Describes one upcoming PTO entry: its PTO name, hours per day and the day as a string.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class EePtoUpcoming {
	@SerializedName("PtoName")
	public String PtoName;

	@SerializedName("HoursPerDay")
	public double HoursPerDay;

	@SerializedName("PtoDay")
	public String PtoDay;
}
