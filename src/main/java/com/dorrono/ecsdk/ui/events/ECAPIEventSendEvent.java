package com.dorrono.ecsdk.ui.events;

import com.dorrono.ecsdk.api.model.ECError;

/** Posted when a send of messages ends; error is null on success. */
public class ECAPIEventSendEvent {
	public final ECError error;

	public ECAPIEventSendEvent(ECError error) {
		this.error = error;
	}
}
