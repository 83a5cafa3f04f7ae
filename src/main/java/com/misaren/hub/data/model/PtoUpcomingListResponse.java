/*
 * Carries upcoming PTO entries; key UpcomingPtosList fills the PtoUpcomingList field.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PtoUpcomingListResponse extends ResponseBase {
	@SerializedName("UpcomingPtosList")
	public ArrayList<EePtoUpcoming> PtoUpcomingList;
}
