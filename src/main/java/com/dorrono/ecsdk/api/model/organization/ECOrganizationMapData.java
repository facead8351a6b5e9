package com.dorrono.ecsdk.api.model.organization;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** One entry of an organization's maps JSON. */
public class ECOrganizationMapData implements Serializable {
	@Expose
	public String url;
}
