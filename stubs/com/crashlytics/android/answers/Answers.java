package com.crashlytics.android.answers;

import android.util.Log;

/** Stand-in for Answers analytics: logs each custom event under the tag "Answers". */
public class Answers {
	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.name + " " + event.attributes);
	}
}
