/*
 * Carries a list of timesheet summaries read from the JSON key EeTimesheetList.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetTimesheetListResponse extends ResponseBase {
	@SerializedName("EeTimesheetList")
	public ArrayList<EeTimesheet> Timesheets;
}
