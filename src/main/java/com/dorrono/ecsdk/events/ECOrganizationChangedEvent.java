package com.dorrono.ecsdk.events;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;

/**
 * Posted when the active organization changes; removed is true when the previous one left the
 * joined list.
 */
public class ECOrganizationChangedEvent {
	public final ECOrganizationData organization;
	public final ECOrganizationData previousOrganization;
	public final boolean removed;

	public ECOrganizationChangedEvent(ECOrganizationData organization, ECOrganizationData previousOrganization, boolean removed) {
		this.organization = organization;
		this.previousOrganization = previousOrganization;
		this.removed = removed;
	}
}
