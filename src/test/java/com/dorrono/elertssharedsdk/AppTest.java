package com.dorrono.elertssharedsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.ui.ECUIApplication;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The app as Android runs it: the server stand-in on a copy of its data file, started services
 * created and run, the main looper and the sender threads pumped until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ECUIApplication app;
    protected StandInServer server;
    protected Path orgsFile;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        app = (ECUIApplication) RuntimeEnvironment.getApplication();
        orgsFile = Files.createTempFile("orgs", ".json");
        Files.copy(Paths.get("stubs/standin/orgs.json"), orgsFile, StandardCopyOption.REPLACE_EXISTING);
        server = new StandInServer(orgsFile);
        runServices();
    }

    @After
    public void reset() throws Exception {
        server.stop();
        services.values().forEach(ServiceController::destroy);
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ECAPIHelper.instance = null;
        ECUIApplication.currentActivity = null;
        ECUIApplication.mainActivity = null;
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Creates and starts each service that was started; destroys each that was stopped. */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 0);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
    }

    protected void pump(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets background calls finish without running the services they start. */
    protected void settle() throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected String post(String path, String json, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(com.dorrono.ecsdk.ui.R.string.api_url) + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers with the server as a finished onboarding would, and returns the token. */
    protected String register() throws Exception {
        String token = JsonParser.parseString(post("devices", "{}", null)).getAsJsonObject().get("token").getAsString();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboarding_complete", true).putString("token", token).commit();
        return token;
    }

    /** A dispatcher's reply, posted by another client. */
    protected void reply(String message) throws Exception {
        String token = JsonParser.parseString(post("devices", "{}", null)).getAsJsonObject().get("token").getAsString();
        post("events", "[{\"uuid\":\"" + message + "\",\"type\":\"reply\",\"message\":\"" + message + "\",\"date\":\"" + ECUtils.apiGson.toJson(new java.util.Date()).replace("\"", "") + "\"}]", token);
    }

    /** A registered app with the server's joined organizations fetched, the first one active. */
    protected void joinOrgs() throws Exception {
        register();
        ECAPIHelper.getInstance().apiOrganizationList(app, true, null);
        pump(() -> ECOrganizationHelper.getActiveOrg(app) != null);
    }

    protected <T> List<T> rows(String table, Class<T> type) {
        List<T> rows = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("ecsdk.db", 0, null);
        try (Cursor cursor = db.rawQuery("SELECT json FROM " + table, null)) {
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
}
