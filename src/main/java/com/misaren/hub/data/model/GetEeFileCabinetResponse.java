/*
 * Carries an employee's file cabinet as hub items read from key EeHubItemList.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetEeFileCabinetResponse  extends ResponseBase {
	@SerializedName("EeHubItemList")
	public ArrayList<HubItem> EeHubDocs;
}
