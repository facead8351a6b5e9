/*
 * Thin wrappers over android.util.Log that default the tag to ECSDK and the priority to DEBUG.
 */
package com.dorrono.ecsdk.utils;

import android.util.Log;

/** The SDK's log over android.util.Log. */
public class ECLog {
	public static final String TAG = "ECSDK";

	public static void log(String message) {
		log(Log.DEBUG, TAG, message);
	}

	public static void log(int priority, String message) {
		log(priority, TAG, message);
	}

	public static void log(int priority, String tag, String message) {
		// String.valueOf turns a null message into "null", because Log.println rejects a null
		// message.
		Log.println(priority, tag, String.valueOf(message));
	}

	public static void logException(Throwable e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
