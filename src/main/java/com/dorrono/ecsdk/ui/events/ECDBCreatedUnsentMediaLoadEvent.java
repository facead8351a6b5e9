package com.dorrono.ecsdk.ui.events;

import com.dorrono.ecsdk.api.model.event.ECMediaData;

import java.util.List;

/** The unsent media that the database loaded. */
public class ECDBCreatedUnsentMediaLoadEvent {
	public final List<ECMediaData> media;

	public ECDBCreatedUnsentMediaLoadEvent(List<ECMediaData> media) {
		this.media = media;
	}
}
