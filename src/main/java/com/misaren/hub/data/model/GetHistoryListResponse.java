/*
 * Carries delivery history items; the JSON key DeliveryItems fills the HistoryList field.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetHistoryListResponse extends ResponseBase {
    @SerializedName("DeliveryItems")
    public ArrayList<HistoryItem> HistoryList;
}
