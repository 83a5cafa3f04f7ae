/*
 * Holds one company directory entry as Gson-mapped strings, and HasExtendedDetails reports whether
 * any field beyond the two names carries text.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CompanyDirectoryItem implements Serializable {
	@SerializedName("FirstName")
	public String FirstName;

	@SerializedName("LastName")
	public String LastName;

	@SerializedName("Email")
	public String Email;

	@SerializedName("CellPhoneNumber")
	public String CellPhoneNumber;

	// Custom fields
	@SerializedName("BirthMonthDay")
	public String BirthMonthDay;

	@SerializedName("FavoriteFood")
	public String FavoriteFood;

	@SerializedName("FavoritePastime")
	public String FavoritePastime;

	@SerializedName("UniqueFact")
	public String UniqueFact;

	/**
	 * Returns true as soon as one of the six optional strings is non-null and non-empty; FirstName
	 * and LastName are never checked. Example: only FavoriteFood set to "Pizza" gives true, while
	 * all six null or empty gives false.
	 */
	public boolean HasExtendedDetails() {
		return
			(this.Email != null && this.Email.length() > 0) ||
			(this.CellPhoneNumber != null && this.CellPhoneNumber.length() > 0) ||
			(this.BirthMonthDay != null && this.BirthMonthDay.length() > 0) ||
			(this.FavoriteFood != null && this.FavoriteFood.length() > 0) ||
			(this.FavoritePastime != null && this.FavoritePastime.length() > 0) ||
			(this.UniqueFact != null && this.UniqueFact.length() > 0)
			;
	}
}
