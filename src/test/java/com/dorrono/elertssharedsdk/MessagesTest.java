/*
 * Tests the push path for replies. Starting ECFirebaseMessagingService with an intent counts as a
 * push, because the FirebaseMessagingService stub hands the intent's extras to onMessageReceived.
 * Each test registers this object on the default EventBus, so onEvent stores the
 * ECAPIEventListEvent that the listing posts. The tests then check the notification, the intent
 * behind it, both message lists, the sound played while the message list is open, and that a
 * failed listing stores nothing.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ListView;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;
import com.dorrono.ecsdk.ui.events.ECAPIEventListEvent;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;

import java.util.*;

import org.greenrobot.eventbus.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class MessagesTest extends AppTest {
	/**
	 * Last list event received from the EventBus; push() clears it before each push.
	 */
	private ECAPIEventListEvent listed;

	@Subscribe
	public void onEvent(ECAPIEventListEvent event) {
		listed = event;
	}

	/**
	 * Clearing listed first means the pump condition can only be met by an event from this push,
	 * not by one left over from an earlier call.
	 */
	private void push() throws Exception {
		listed = null;
		app.startService(new Intent(app, ECFirebaseMessagingService.class));
		pump(() -> listed != null);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	/**
	 * Finds the fragment's container by id, then the ListView inside it under android.R.id.list,
	 * the id a ListFragment gives its list.
	 */
	private static ListView list(Activity activity, int id) {
		return activity.findViewById(id).findViewById(android.R.id.list);
	}

	@Test
	public void pushNotifiesTheNewestReplyAndBothListsShowThem() throws Exception {
		register();
		EventBus.getDefault().register(this);
		reply("first");
		// Keeps the two replies at least 5 ms apart, so "second" is the newer one whose text the
		// notification must show.
		Thread.sleep(5);
		reply("second");
		push();
		// Two replies still give a single notification.
		assertEquals(1, notifications().size());
		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("second", notification.extras.getString(Notification.EXTRA_TEXT));
		// A tap is imitated by building the activity from the intent saved in the notification's
		// PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Activity messages = Robolectric.buildActivity(ECMessageListActivity.class, tap).setup().get();
		assertEquals(2, list(messages, com.dorrono.ecsdk.ui.R.id.message_list_fragment).getCount());

		ECSharedMainActivity main = startMain(null).get();
		ListView mainList = list(main, R.id.list_fragment);
		assertEquals(2, mainList.getCount());
		// Clicking row 0 of the main list must start ECMessageListActivity, as the name returned
		// by next(main) shows.
		mainList.performItemClick(mainList, 0, 0);
		assertEquals("ECMessageListActivity", next(main));
	}

	@Test
	public void onTheMessageListOnlyUnseenRepliesPlayTheSound() throws Exception {
		register();
		EventBus.getDefault().register(this);
		Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/notification");
		// Registers the notification sound URI with ShadowMediaPlayer as 300 ms long with no
		// preparation delay, so a player created for it can reach STARTED.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of every MediaPlayer created from here on; the count is checked at
		// the end.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		reply("first");
		push();
		Robolectric.buildActivity(ECMessageListActivity.class).setup();
		// Clears the first push's notification, so the later count of 0 refers only to what
		// happens while the list is open.
		app.getSystemService(NotificationManager.class).cancelAll();

		push();
		// A push with no new reply lists no events.
		assertTrue(listed.events.isEmpty());
		reply("second");
		push();
		assertEquals(0, notifications().size());
		assertEquals(2, rows("messages", ECEventBaseData.class).size());
		// Exactly one player was created over all three pushes: the first push came while the list
		// was closed, and the second push had nothing new.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void listingWithTheServerDownStoresNothing() throws Exception {
		register();
		EventBus.getDefault().register(this);
		reply("first");
		// With the server stopped the listing fails, so listed carries an error and the messages
		// table stays empty.
		server.stop();
		push();
		assertNotNull(listed.error);
		assertTrue(rows("messages", ECEventBaseData.class).isEmpty());
	}
}
