package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

/** Stand-in for Firebase Analytics: logs that it was asked for. */
public class FirebaseAnalytics {
	public static FirebaseAnalytics getInstance(Context context) {
		Log.i("FirebaseAnalytics", "instance for " + context.getPackageName());
		return new FirebaseAnalytics();
	}
}
