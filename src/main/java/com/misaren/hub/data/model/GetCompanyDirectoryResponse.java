/*
 * Carries the company directory as a list of entries plus the inherited success fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetCompanyDirectoryResponse extends ResponseBase {
	@SerializedName("Directory")
	public ArrayList<CompanyDirectoryItem> Directory;
}
