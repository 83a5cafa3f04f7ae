/*
 * Carries a validation reply with a device id and a display image URL.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class HubValidationResponse extends ResponseBase {
	@SerializedName("DeviceID")
	public String DeviceId;

	@SerializedName("HubDisplayImageUrl")
	public String HubDisplayImageUrl;
}
