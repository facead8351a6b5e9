/*
 * Drives the main screen through Robolectric against the organization file the server reads. It
 * checks that a first start routes to onboarding and registers the device once with the entered
 * profile, and that an app link picks an organization. It checks that the chooser cannot be
 * cancelled after a long absence, and that a dropped active organization recreates the activity
 * only in certain cases. It checks that the call button prompts to dial after short presses and
 * that a long hold sends a panic.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.dorrono.ecsdk.ui.fragments.ECJumpFragment;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.time.Duration;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** First start, organizations on the main screen, the call button and panic. */
public class MainScreenTest extends AppTest {

	private static String text(android.app.Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String prompt() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Presses, advances the main looper clock by millis so hold timers fire, and releases only
	 * when asked; an unreleased press stays down.
	 */
	private static void hold(View button, long millis, boolean release) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		if (release) {
			button.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	@Test
	public void firstStartOnboardsThenRegistersOnceWithTheProfile() throws Exception {
		ActivityController<ECSharedMainActivity> main = startMain(null);
		assertEquals("ECOnboardingActivity", next(main.get()));
		// Before onboarding is done, the report button starts no screen.
		click(main.get(), R.id.reportBtn);
		assertNull(next(main.get()));
		main.pause().stop();
		ActivityController<ECOnboardingActivity> onboarding = Robolectric.buildActivity(ECOnboardingActivity.class).setup();
		click(onboarding.get(), R.id.profile_privacy_btn);
		assertEquals("android.intent.action.VIEW https://example.org/privacy", next(onboarding.get()));
		((EditText) onboarding.get().findViewById(R.id.profile_email_tv)).setText("ann@example.org");
		click(onboarding.get(), R.id.onboarding_done);
		onboarding.pause().stop().destroy();
		main.restart().resume();
		pump(() -> ECOrganizationHelper.getActiveOrg(app) != null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		JsonObject device = server.devices.get(prefs.getString("token", null));
		assertEquals("ann@example.org", device.get("email").getAsString());
		assertEquals(prefs.getString("push_token", null), device.get("pushToken").getAsString());

		// A second start after onboarding opens no other screen, and the server still holds
		// exactly one device.
		assertNull(next(startMain(null).get()));
		settle();
		assertEquals(1, server.devices.size());
	}

	@Test
	public void appLinkIsLoggedAndActivatesTheOrganizationWithItsShortCode() throws Exception {
		joinOrgs();
		ECSharedMainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("ecsafety://org/campus"))).get();
		assertEquals(2, ECOrganizationHelper.getActiveOrg(app).id);
		assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("ecsafety://org/campus"));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
	}

	@Test
	public void chooserOpensNotCancelableAfter72Hours() throws Exception {
		joinOrgs();
		// 10 hours after last_opened_date shows no chooser and 80 hours shows one; only the last
		// dialog is checked for cancelability.
		for (int hours : new int[]{10, 80}) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_opened_date", System.currentTimeMillis()).commit();
			DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + hours * 3600000L);
			startMain(null);
			assertEquals(hours == 80, ShadowAlertDialog.getLatestDialog() != null);
		}
		assertFalse(shadowOf(ShadowAlertDialog.getLatestDialog()).isCancelable());
	}

	@Test
	public void droppedActiveOrganizationRestartsOnlyWhenLanguagesAreRestricted() throws Exception {
		joinOrgs();
		ActivityController<ECSharedMainActivity> main = startMain(null);
		ECSharedMainActivity first = main.get();
		// Rounds 0 and 2 write an organization without allowedLanguages and round 1 one with it,
		// each with a new id so the active one is dropped. Only round 1 replaces the activity at
		// once; after the paused round 2, resume replaces it.
		String[] languages = {"", "'allowedLanguages': 'en', ", ""};
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				main.pause();
			}
			Files.writeString(orgsFile, "{'joined': [{" + languages[i] + "'id': " + (10 + i) + "}]}");
			ECAPIHelper.getInstance().apiOrganizationList(app, true, null);
			int id = 10 + i;
			pump(() -> ECOrganizationHelper.getActiveOrg(app).id == id);
			// Recreation shows up as main.get() returning a different instance than the one seen
			// before.
			assertEquals(i == 1, first != main.get());
			first = main.get();
		}
		main.resume();
		settle();
		assertNotSame(first, main.get());
	}

	@Test
	public void activeOrganizationSetsTheCallButtonAndAHoldSendsOnePanicWhereEnabled() throws Exception {
		joinOrgs();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(42.35);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ECSharedMainActivity main = startMain(null).get();
		View button = main.findViewById(R.id.callBtn);
		assertEquals("City Transit", text(main, com.dorrono.ecsdk.ui.R.id.jump_org_name));
		assertEquals("Call Transit Police", text(main, R.id.callBtnTitle));

		// A 1 s and a 2.5 s press, both released, plus a 1 s press that is cancelled, send no
		// event, as server.events confirms below.
		hold(button, 1000, true);
		hold(button, 2500, true);
		hold(button, 1000, false);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals("Call 6175551234?", prompt());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("android.intent.action.DIAL tel:6175551234", next(main));
		settle();
		assertTrue(server.events.isEmpty());

		// A 3 s hold without release sends the panic; pump waits for the sent prompt.
		hold(button, 3000, false);
		pump(() -> prompt().startsWith("Your alert was sent"));
		JsonObject panic = server.events.get(0);
		// Checks the type, the first organization's id and the latitude set on the GPS provider in
		// one string.
		assertEquals("panic 1 42.35", panic.get("type").getAsString() + " " + panic.get("organizationId") + " " + panic.getAsJsonObject("location").get("lat"));

		((ECJumpFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment)).changeOrgs(true);
		// The chooser lists both joined organizations; clicking item 1 makes the second one
		// active.
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(1);
		assertEquals("Campus Safety", text(main, com.dorrono.ecsdk.ui.R.id.jump_org_name));
		assertEquals("Call", text(main, R.id.callBtnTitle));
		// With the second organization active, the same hold adds no event, so server.events keeps
		// a single entry.
		hold(button, 3000, true);
		settle();
		assertEquals(1, server.events.size());

		// With the server stopped and the first organization active again, the hold ends with the
		// failure prompt.
		server.stop();
		ECOrganizationHelper.setActiveOrg(app, ECOrganizationHelper.getAppOrgs(app).get(0));
		hold(button, 3000, true);
		pump(() -> prompt().startsWith("Your alert could not be sent"));
	}
}
