package com.dorrono.ecsdk.ui.events;

import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

/** Posted when a listing of messages ends: the messages, the listener's tag (unused) or the error. */
public class ECAPIEventListEvent {
	public final List<ECEventBaseData> events;
	public final Object tag;
	public final ECError error;

	public ECAPIEventListEvent(List<ECEventBaseData> events, Object tag, ECError error) {
		this.events = events;
		this.tag = tag;
		this.error = error;
	}
}
