/*
 * Carries a list of hub items read from key HubItemList, plus the inherited success fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetHubItemsRequiringReadReceiptResponse extends ResponseBase {
	@SerializedName("HubItemList")
	public ArrayList<HubItem> HubDocs;
}
