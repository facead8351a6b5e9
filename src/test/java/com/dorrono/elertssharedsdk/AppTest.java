/*
 * Base for the app's Robolectric tests. Before each test a StandInServer starts on a temporary
 * copy of the organizations JSON. After each test, the server stops, services are destroyed, and
 * process-wide statics are reset: the EventBus default, ECAPIHelper.instance, the current
 * activities and the Joda clock. Robolectric only records service starts, so runServices drives
 * them. pump alternates looper idling with runServices until a condition holds.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.ui.ECUIApplication;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;

import standin.StandInServer;

/** The app as Android runs it, against the server stand-in on a copy of its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ECUIApplication app = (ECUIApplication) RuntimeEnvironment.getApplication();
	/**
	 * File URI of a drawable in the source tree, usable wherever a test needs an image Uri.
	 */
	protected static final String PHOTO = new java.io.File("src/main/res/drawable/ic_jump_phone.png").toURI().toString();
	protected StandInServer server;
	protected Path orgsFile;
	/**
	 * One controller per service class name, kept between starts so that repeated starts reach the
	 * same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		orgsFile = Files.createTempFile("orgs", ".json");
		// Tests rewrite orgsFile, so each test gets its own copy and the file under stubs is never
		// changed.
		Files.copy(Paths.get("stubs/standin/orgs.json"), orgsFile, StandardCopyOption.REPLACE_EXISTING);
		server = new StandInServer(orgsFile);
		runServices();
	}

	@After
	public void reset() throws Exception {
		server.stop();
		shadowOf(app).clearStartedServices();
		settle();
		services.values().forEach(ServiceController::destroy);
		// EventBus keeps its default instance in a static field; clearing it by reflection drops
		// the subscribers registered during this test.
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		ECAPIHelper.instance = null;
		ECUIApplication.currentActivity = ECUIApplication.mainActivity = null;
		DateTimeUtils.setCurrentMillisSystem();
	}

	@SuppressWarnings("unchecked")
	protected void runServices() throws Exception {
		// Each recorded start runs onStartCommand on the cached controller, which is created on
		// first start. Recorded stops then destroy and forget it, so a later start creates a fresh
		// service.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
			}
			services.get(name).withIntent(intent).startCommand(0, 0);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
			Optional.ofNullable(services.remove(intent.getComponent().getClassName())).ifPresent(ServiceController::destroy);
		}
	}

	protected void pump(BooleanSupplier done) throws Exception {
		// Polls every 10 ms for up to 10 seconds of wall time; if the condition still fails, the
		// assert reports timed out.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected void settle() throws Exception {
		// Fixed 50 rounds of idling with 10 ms sleeps, about half a second, so that responses
		// posted to the main looper get handled.
		for (int i = 0; i < 50; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String post(String path, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
		connection.setDoOutput(true);
		// Authorizes with the first device token the server holds; before registration the header
		// value is null.
		connection.setRequestProperty("Authorization", server.devices.keySet().stream().findFirst().orElse(null));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.getBytes());
		}
		return new String(connection.getInputStream().readAllBytes());
	}

	protected void register() throws Exception {
		String token = JsonParser.parseString(post("devices", "{}")).getAsJsonObject().get("token").getAsString();
		// Marks onboarding done and stores the token, so the main activity skips onboarding and
		// ECUIClientData picks up this token.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboarding_complete", true).putString("token", token).commit();
	}

	protected void reply(String message) throws Exception {
		// The message doubles as the uuid, so each distinct text is a distinct event; the date is
		// serialized with apiGson's format.
		post("events", "[{'uuid': '" + message + "', 'message': '" + message + "', 'date': " + ECUtils.apiGson.toJson(new Date()) + "}]");
	}

	protected void joinOrgs() throws Exception {
		register();
		ECAPIHelper.getInstance().apiOrganizationList(app, true, null);
		pump(() -> ECOrganizationHelper.getActiveOrg(app) != null);
	}

	protected <T> List<T> rows(String table, Class<T> type) {
		List<T> rows = new ArrayList<>();
		// Each row keeps its object as JSON in the json column, which is parsed back with
		// storeGson.
		try (Cursor cursor = app.openOrCreateDatabase("ecsdk.db", 0, null).rawQuery("SELECT json FROM " + table, null)) {
			while (cursor.moveToNext()) {
				rows.add(ECUtils.storeGson.fromJson(cursor.getString(0), type));
			}
		}
		return rows;
	}

	protected ActivityController<ECSharedMainActivity> startMain(Intent intent) throws Exception {
		ActivityController<ECSharedMainActivity> main = Robolectric.buildActivity(ECSharedMainActivity.class, intent).setup();
		runServices();
		return main;
	}

	protected static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// For an intent with a component this returns the class's simple name; for an implicit
		// intent it returns the action and the data string separated by a space.
		return intent == null ? null : intent.getComponent() == null ? intent.getAction() + " " + intent.getDataString()
				: intent.getComponent().getClassName().replaceAll(".*\\.", "");
	}
}
