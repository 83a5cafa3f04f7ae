/*
 * Holds one validation message that Gson reads from the JSON key Message.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

public class BrokenRule {
  @SerializedName("Message")
  public String Message;
}
