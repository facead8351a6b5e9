package com.dorrono.ecsdk.api.model.event;

import com.google.gson.annotations.Expose;

import java.util.UUID;

/** A photo of a report: its local uri until uploaded, then the server's url. */
public class ECMediaData {
	@Expose
	public String uuid = UUID.randomUUID().toString();
	@Expose
	public String eventUuid;
	@Expose
	public String url;

	public String uri;
	public int sendingStatus;
	public int retryCount;
}
