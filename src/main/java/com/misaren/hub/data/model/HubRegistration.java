/*
 * Holds one hub registration: registration and company ids, app code, email, first name, login and
 * session state, role flags, clock-out reminder settings, last clock-in time and a pending
 * read-receipt hub item list, all mapped by Gson.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class HubRegistration {
	@SerializedName("RegistrationID")
	public String RegistrationId;

	@SerializedName("AppCode")
	public String AppCode;

	@SerializedName("Email")
	public String EmailAddress;

	@SerializedName("FirstName")
	public String FirstName;

	/**
	 * Boxed Boolean and Integer fields here may be null when their keys are absent, so check them
	 * before unboxing.
	 */
	@SerializedName("IsLoggedIn")
	public Boolean IsLoggedIn;

	@SerializedName("TimeZone")
	public String TimeZone;

	@SerializedName("SessionId")
	public String SessionId;

	/**
	 * Typed as java.util.Date, unlike the raw string in HubLoginResponse, so Gson's configured
	 * date format governs how it is read and written.
	 */
	@SerializedName("SessionExpiration")
	public Date SessionExpiration;

	@SerializedName("CompanyID")
	public String CompanyId;

	@SerializedName("HasTimesheetRole")
	public boolean HasTimesheetRole;

	@SerializedName("HasPtoRole")
	public boolean HasPtoRole;

	@SerializedName("HasCoDirectoryRole")
	public boolean HasCoDirectoryRole;

	@SerializedName("HasTimeEntryRole")
	public boolean HasTimeEntryRole;

	/**
	 * The JSON key is IsCurrentRegistration while the field keeps its own spelling.
	 */
	@SerializedName("IsCurrentRegistration")
	public Boolean IsCurrentRegistation;

	@SerializedName("IsClockOutReminderEnabled")
	public Boolean IsClockOutReminderEnabled;

	@SerializedName("ClockOutReminderInHours")
	public Integer ClockOutReminderInHours;

	@SerializedName("LastClockInDateTime")
	public Date LastClockInDateTime;

	@SerializedName("ReadReceiptPendingList")
	public ArrayList<HubItem> ReadReceiptPendingList;
}
