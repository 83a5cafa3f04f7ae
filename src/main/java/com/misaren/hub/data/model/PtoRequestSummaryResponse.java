/*
 * Carries a list of PTO request summaries from the JSON key Ptos.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PtoRequestSummaryResponse extends ResponseBase {
	@SerializedName("Ptos")
	public ArrayList<PtoRequestSummary> Ptos;
}
