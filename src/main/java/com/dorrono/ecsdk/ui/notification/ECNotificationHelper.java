/*
 * Posts two kinds of notification on one shared channel. The first is a sending notice whose fixed
 * id lets a sent-or-failed result replace it. The second is a new-message notice that shows the
 * newest event's text and opens the message list. Each new-message call adds the events' uuids to
 * a set kept in the default preferences. hasShownTheseEvents checks a batch against that set.
 */
package com.dorrono.ecsdk.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "sending" notification and the notification of new messages, which remembers the uuids
 * it has shown.
 */
public class ECNotificationHelper {
	private static final String CHANNEL = "messages";
	private static final String SHOWN = "shown_event_uuids";
	/**
	 * Fixed ids make each call replace the earlier notification of its kind instead of stacking a
	 * new one.
	 */
	private static final int SENDING_ID = 1;
	private static final int MESSAGE_ID = 2;
	private static ECNotificationHelper instance;

	public static ECNotificationHelper getInstance() {
		if (instance == null) {
			instance = new ECNotificationHelper();
		}
		return instance;
	}

	public void createMessageSendingNotification(Context ctx) {
		notify(ctx, SENDING_ID, builder(ctx).setContentTitle(ctx.getString(R.string.notification_sending)).setOngoing(true).build());
	}

	/**
	 * Reusing SENDING_ID replaces the ongoing notice; auto-cancel lets a tap dismiss the result.
	 */
	public void endMessageSendingNotification(Context ctx, boolean success) {
		String title = ctx.getString(success ? R.string.notification_sent : R.string.notification_send_failed);
		notify(ctx, SENDING_ID, builder(ctx).setContentTitle(title).setAutoCancel(true).build());
	}

	public void createNotificationForEvent(Context ctx, List<ECEventBaseData> events) {
		// The list must hold at least one event. The first event is the starting pick, and any
		// later-dated event replaces it; an undated event never wins, but a dated one replaces an
		// undated start.
		ECEventBaseData newest = events.get(0);
		for (ECEventBaseData event : events) {
			if (event.date != null && (newest.date == null || event.date.after(newest.date))) {
				newest = event;
			}
		}
		Intent intent = new Intent(ctx, ECMessageListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent tap = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		notify(ctx, MESSAGE_ID, builder(ctx).setContentTitle(ctx.getString(R.string.notification_new_message))
				.setContentText(newest.message).setContentIntent(tap).setAutoCancel(true).build());
		// Copied, because the set returned by getStringSet must not be modified in place.
		Set<String> shown = new HashSet<>(prefs(ctx).getStringSet(SHOWN, new HashSet<>()));
		for (ECEventBaseData event : events) {
			shown.add(event.uuid);
		}
		// commit writes synchronously, so a hasShownTheseEvents call right after already sees
		// these uuids.
		prefs(ctx).edit().putStringSet(SHOWN, shown).commit();
	}

	/**
	 * Returns true for an empty list, and false as soon as one uuid has never been recorded.
	 */
	public boolean hasShownTheseEvents(Context ctx, List<ECEventBaseData> events) {
		Set<String> shown = prefs(ctx).getStringSet(SHOWN, new HashSet<>());
		for (ECEventBaseData event : events) {
			if (!shown.contains(event.uuid)) {
				return false;
			}
		}
		return true;
	}

	private Notification.Builder builder(Context ctx) {
		NotificationManager manager = ctx.getSystemService(NotificationManager.class);
		// Creating a channel that already exists with this id does not duplicate it, so each build
		// can call this.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_jump_phone);
	}

	private void notify(Context ctx, int id, Notification notification) {
		ctx.getSystemService(NotificationManager.class).notify(id, notification);
	}

	private SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
