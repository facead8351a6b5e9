package com.dorrono.ecsdk.api.model.organization;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** One field of a report form (type such as "reportType" or "reportLocation") and the value typed in. */
public class ECReportItemData implements Serializable {
	@Expose
	public String type;
	@Expose
	public boolean required;
	@Expose
	public String title;
	@Expose
	public String value;
}
