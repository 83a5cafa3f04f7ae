/*
 * Describes one department as three Gson-mapped strings (id, code, name); Serializable lets it
 * travel through Java serialization.
 */
package com.misaren.hub.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CoDepartment implements Serializable {
    @SerializedName("DepartmentID")
		public String DepartmentId;

    @SerializedName("DepartmentCode")
		public String DepartmentCode;

    @SerializedName("DepartmentName")
		public String DepartmentName;
	
}
