/*
 * Carries two hub item lists, company messages and company documents and links, plus the inherited
 * success and message fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCompanyCommunicationsResponse extends ResponseBase {
	@SerializedName("CompanyMessageList")
	public ArrayList<HubItem> CompanyMessages;

	@SerializedName("CompanyDocAndLinkList")
	public ArrayList<HubItem> CompanyDocsAndLinks;
}
