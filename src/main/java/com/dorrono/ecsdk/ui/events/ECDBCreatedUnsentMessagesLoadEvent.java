package com.dorrono.ecsdk.ui.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

/** The unsent messages that the database loaded. */
public class ECDBCreatedUnsentMessagesLoadEvent {
	public final List<ECEventBaseData> messages;

	public ECDBCreatedUnsentMessagesLoadEvent(List<ECEventBaseData> messages) {
		this.messages = messages;
	}
}
