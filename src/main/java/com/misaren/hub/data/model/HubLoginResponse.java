/*
 * Carries a login reply: app code, email, first name, time zone, session id and its expiration,
 * plus four role flags, on top of the inherited success fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class HubLoginResponse extends ResponseBase {
	@SerializedName("AppCode")
	public String AppCode;

	@SerializedName("EmailAddress")
	public String EmailAddress;

	@SerializedName("FirstName")
	public String FirstName;

	@SerializedName("TimeZone")
	public String TimeZone;

	@SerializedName("SessionId")
	public String SessionId;

	/**
	 * Kept as the raw string from key SessionExpirationUtc; it is not parsed into a date here.
	 */
	@SerializedName("SessionExpirationUtc")
	public String SessionExpirationRaw;

	/**
	 * The four role flags are primitive, so a missing key reads as false.
	 */
	@SerializedName("HasTimesheetRole")
	public boolean HasTimesheetRole;

	@SerializedName("HasPtoRole")
	public boolean HasPtoRole;

	@SerializedName("HasCoDirectoryRole")
	public boolean HasCoDirectoryRole;

	@SerializedName("HasTimeEntryRole")
	public boolean HasTimeEntryRole;
}
