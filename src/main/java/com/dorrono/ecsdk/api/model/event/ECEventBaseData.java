package com.dorrono.ecsdk.api.model.event;

import com.dorrono.ecsdk.api.model.organization.ECReportItemData;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A report, a panic or a reply. The exposed fields travel to and from the server; sendingStatus is
 * local: 0 unsent, 1 sent, 3 sending.
 */
public class ECEventBaseData {
	@Expose
	public long id;
	@Expose
	public String uuid = UUID.randomUUID().toString();
	@Expose
	public String type;
	@Expose
	public String message;
	@Expose
	public Date date = new Date();
	@Expose
	public int organizationId;
	@Expose
	public ECGPSData location;
	@Expose
	public List<ECReportItemData> items;

	public int sendingStatus;

	@Override
	public String toString() {
		return message;
	}
}
