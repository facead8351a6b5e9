package com.dorrono.ecsdk.api.model;

import com.google.gson.annotations.Expose;

/** The device as the server knows it; token authorizes every call but registration. */
public class ECClientData {
	@Expose
	public String token;

	public ECClientData(String token) {
		this.token = token;
	}
}
