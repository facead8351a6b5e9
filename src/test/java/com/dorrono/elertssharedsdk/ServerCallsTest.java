/*
 * Calls ECAPIHelper and the app's sender services directly against the test server. The tests
 * cover the organization list (first without a token, then stored and refreshed from the data
 * file), sending stored messages and leaving them unsent when the server is down, and media
 * uploads, including a failed one. onEvent stores the ECAPIEventSendEvent posted after a send,
 * once the test has registered itself on the EventBus.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.*;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.events.*;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.greenrobot.eventbus.*;
import org.junit.Test;

public class ServerCallsTest extends AppTest {
	/**
	 * Last send event received; cleared before the second send so the later assertion refers to
	 * it.
	 */
	private ECAPIEventSendEvent sent;

	@Subscribe
	public void onEvent(ECAPIEventSendEvent event) {
		sent = event;
	}

	@Test
	public void organizationsAreStoredFromTheDataFileAndNeedAToken() throws Exception {
		// A one-element array lets the anonymous listener store the error, since a captured local
		// must be effectively final.
		ECError[] error = new ECError[1];
		// No device is registered yet, and the server answers every call except POST /devices with
		// 401 unless it knows the Authorization token.
		ECAPIHelper.getInstance().apiOrganizationList(app, true, new ECAPIListener() {
			public void onAPIProgress(long soFar, long total) {
			}

			public void onAPICompleted(Object apiData) {
			}

			public void onAPIError(ECError e) {
				error[0] = e;
			}
		});
		pump(() -> error[0] != null);
		assertEquals(401, error[0].code);

		joinOrgs();
		assertEquals(2, ECOrganizationHelper.getAppOrgs(app).size());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("available_orgs", "").contains("Harbor"));
		// Rewrites the data file so only organization 2 is joined; the next listing shrinks the
		// stored list from 2 to 1.
		Files.writeString(orgsFile, "{'joined': [{'id': 2}]}");
		ECAPIHelper.getInstance().apiOrganizationList(app, true, null);
		pump(() -> ECOrganizationHelper.getAppOrgs(app).size() == 1);
	}

	@Test
	public void unsentMessagesAreSentOrResetWhenTheServerIsDown() throws Exception {
		register();
		EventBus.getDefault().register(this);
		ECDBLoaderService.getInstance().saveMessages(Arrays.asList(new ECEventBaseData(), new ECEventBaseData()), false);
		app.startMessageSenderService();
		pump(() -> sent != null);
		assertNull(sent.error);
		assertEquals(2, server.events.size());
		// Every row must be marked sent and carry the id the server assigned; the server numbers
		// events from 1 upward.
		assertTrue(rows("messages", ECEventBaseData.class).stream().allMatch(e -> e.sendingStatus == 1 && e.id > 0));

		server.stop();
		sent = null;
		ECDBLoaderService.getInstance().saveMessages(Arrays.asList(new ECEventBaseData()), false);
		// With the server stopped, sending the newly saved message fails.
		ECAPIHelper.getInstance().apiEventSend(app);
		settle();
		assertNotNull(sent.error);
		// Only the new message stays at status 0; the two sent earlier keep status 1.
		assertEquals(1, rows("messages", ECEventBaseData.class).stream().filter(e -> e.sendingStatus == 0).count());
	}

	@Test
	public void mediaIsUploadedOneAfterTheOtherAndAFailedUploadCounted() throws Exception {
		register();
		for (int i = 0; i < 2; i++) {
			ECMediaData media = new ECMediaData();
			media.uri = PHOTO;
			ECDBLoaderService.getInstance().saveMedia(media);
		}
		app.startMediaSenderService();
		pump(() -> rows("media", ECMediaData.class).stream().allMatch(m -> m.sendingStatus == 1));
		for (ECMediaData media : rows("media", ECMediaData.class)) {
			// Downloads each uploaded file with the device token, which the server requires, and
			// compares the bytes with the PHOTO file.
			URLConnection connection = new URL(media.url).openConnection();
			connection.setRequestProperty("Authorization", PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
			assertArrayEquals(Files.readAllBytes(Paths.get(URI.create(PHOTO))), connection.getInputStream().readAllBytes());
		}

		server.stop();
		ECMediaData failing = rows("media", ECMediaData.class).get(0);
		// Marks one row unsent again while the server is down; the pump waits until it has failed
		// once and is still unsent.
		failing.sendingStatus = 0;
		ECDBLoaderService.getInstance().saveMedia(failing);
		app.startMediaSenderService();
		pump(() -> rows("media", ECMediaData.class).stream().anyMatch(m -> m.retryCount == 1 && m.sendingStatus == 0));
	}
}
