/*
 * Groups the registrations kept for one install together with the install guid, device id and
 * display image URL.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HubRegistrations {
	@SerializedName("InstallGuid")
	public String InstallGuid;

	@SerializedName("DeviceID")
	public String DeviceId;

	@SerializedName("HubDisplayImageUrl")
	public String HubDisplayImageUrl;

	@SerializedName("HubRegistrationList")
	public ArrayList<HubRegistration> HubRegistrationList = new ArrayList<>();

	/**
	 * Returns 0 if the list was set to null, else its size; the field starts as an empty list.
	 */
	public int NumRegistrations() {
		if (HubRegistrationList == null) {
			return 0;
		} else {
			return HubRegistrationList.size();
		}
	}
}
