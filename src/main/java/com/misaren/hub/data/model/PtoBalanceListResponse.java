/*
 * Carries a list of PTO balances read from the JSON key BalanceList.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PtoBalanceListResponse extends ResponseBase {
	@SerializedName("BalanceList")
	public ArrayList<EePtoBalance> BalanceList;
}
