/*
 * Carries the company's PTO bucket list along with the inherited success and message fields.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CompanyPtoBucketResponse extends ResponseBase {
	@SerializedName("PtoBuckets")
	public ArrayList<CoPtoBucket> PtoBuckets;
}
