/*
 * Holds the success flag, message and broken rules that the response classes inherit; Messages
 * chooses which text to return.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseBase {

	@SerializedName("IsSuccessful")
	public boolean IsSuccessful;

	/**
	 * Private, so callers read it only through Messages.
	 */
	@SerializedName("Message")
	private String Message;

	@SerializedName("BrokenRules")
	public ArrayList<BrokenRule> BrokenRules;

	/**
	 * Returns Message when BrokenRules is null or empty; otherwise joins each rule's Message with
	 * a trailing space, so rules "A" and "B" give "A B ".
	 */
	public String Messages() {
		// Return a singular message if applicable
		if (BrokenRules == null || BrokenRules.size() == 0) {
			return Message;
		} else {
			String msgs = "";
			for (BrokenRule rule : BrokenRules) {
				msgs += rule.Message + " ";
			}
			return msgs;
		}
	}
}
