/*
 * Stores the current push token under push_token, where ECUIClientData reads it. Every incoming
 * push asks ECAPIHelper to fetch the event list, without reading the payload.
 */
package com.dorrono.elertssharedsdk.fcm;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Push messages: each one fetches the new messages from the server. */
public class ECFirebaseMessagingService extends FirebaseMessagingService {
	public static void registerFCM(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("push_token", FirebaseInstanceId.getInstance().getToken()).commit();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		ECAPIHelper.getInstance().apiEventList(this);
	}
}
