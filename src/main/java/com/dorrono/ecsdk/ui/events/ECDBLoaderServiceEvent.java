package com.dorrono.ecsdk.ui.events;

/** Posted when the database service has opened its database. */
public class ECDBLoaderServiceEvent {
	public final boolean loaded;

	public ECDBLoaderServiceEvent(boolean loaded) {
		this.loaded = loaded;
	}
}
