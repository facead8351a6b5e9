package com.google.firebase.messaging;

import android.os.Bundle;

/** Stand-in for a Firebase push message: the extras of the intent that delivered it. */
public class RemoteMessage {
	private final Bundle data;

	public RemoteMessage(Bundle data) {
		this.data = data == null ? new Bundle() : data;
	}

	public Bundle getData() {
		return data;
	}
}
