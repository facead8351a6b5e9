package com.dorrono.ecsdk.ui.events;

/** How many messages (media false) or media items (media true) are waiting to be sent. */
public class ECDBUnsentCountEvent {
	public final boolean media;
	public final long count;

	public ECDBUnsentCountEvent(boolean media, long count) {
		this.media = media;
		this.count = count;
	}
}
