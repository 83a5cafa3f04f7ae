/*
 * Carries a registration reply: registration id, bookmark URL, company id and email, with the key
 * Email filling EmailAddress.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class RegisterHubResponse extends ResponseBase {
	@SerializedName("RegistrationID")
	public String RegistrationId;

	@SerializedName("BookmarkUrl")
	public String BookmarkUrl;

	@SerializedName("CompanyID")
	public String CompanyId;

	@SerializedName("Email")
	public String EmailAddress;
}
