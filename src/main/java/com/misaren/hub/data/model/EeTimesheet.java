/*
 * Summarizes one timesheet period: protected id, start and end dates, regular, PTO, overtime,
 * holiday and total hours, check date and a numeric status id.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class EeTimesheet {
	@SerializedName("ProtectedWebID")
	public String ProtectedId;

	@SerializedName("PeriodStartDate")
	public String PeriodStartDate;

	@SerializedName("PeriodEndDate")
	public String PeriodEndDate;

	@SerializedName("RegHours")
	public double RegHours;

	@SerializedName("PtoHours")
	public double PtoHours;

	@SerializedName("OTHours")
	public double OtHours;

	@SerializedName("HolidayHours")
	public double HolidayHours;

	/**
	 * Read as sent; nothing here sums the other hour fields to produce it.
	 */
	@SerializedName("TotalHours")
	public double TotalHours;

	@SerializedName("CheckDate")
	public String CheckDate;

	@SerializedName("EeTimeSheetStatusID")
	public int TimesheetStatusId;
}
