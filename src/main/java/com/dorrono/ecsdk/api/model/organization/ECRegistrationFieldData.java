package com.dorrono.ecsdk.api.model.organization;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** A registration field of an organization; equal by id, so a renamed field still matches. */
public class ECRegistrationFieldData implements Serializable {
	@Expose
	public int id;
	@Expose
	public String name;
	@Expose
	public String value;

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ECRegistrationFieldData && ((ECRegistrationFieldData) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
