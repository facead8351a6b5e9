package com.dorrono.elertssharedsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.ui.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The server calls that ECAPIHelper drives, against the server stand-in. */
public class ApiHelperTest extends AppTest {
    private ECAPIEventSendEvent sent;
    private ECAPIEventListEvent listed;

    @Subscribe
    public void onEvent(ECAPIEventSendEvent event) {
        sent = event;
    }

    @Subscribe
    public void onEvent(ECAPIEventListEvent event) {
        listed = event;
    }

    @Test
    public void organizationListStoresJoinedAndAvailableAndSeesChangedFile() throws Exception {
        joinOrgs();
        assertEquals(2, ECOrganizationHelper.getAppOrgs(app).size());
        assertEquals(1, ECOrganizationHelper.getActiveOrg(app).id);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("available_orgs", "").contains("Harbor Ferries"));

        Files.writeString(orgsFile, "{\"joined\": [{\"id\": 2, \"name\": \"Campus Safety\"}]}");
        ECAPIHelper.getInstance().apiOrganizationList(app, true, null);
        pump(() -> ECOrganizationHelper.getAppOrgs(app).size() == 1);
        assertEquals(2, ECOrganizationHelper.getActiveOrg(app).id);
    }

    @Test
    public void organizationListWithoutTokenEndsInError() throws Exception {
        ECError[] error = new ECError[1];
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
    }

    @Test
    public void unsentMessagesAreSentOrResetWhenTheServerIsDown() throws Exception {
        register();
        EventBus.getDefault().register(this);
        ECDBLoaderService.getInstance().saveMessages(Arrays.asList(message("one"), message("two")), false);
        app.startMessageSenderService();
        pump(() -> sent != null);
        assertNull(sent.error);
        assertEquals(2, server.events.size());
        for (ECEventBaseData event : rows("messages", ECEventBaseData.class)) {
            assertEquals(1, event.sendingStatus);
            assertTrue(event.id > 0);
        }

        server.stop();
        sent = null;
        ECDBLoaderService.getInstance().saveMessages(Arrays.asList(message("three")), false);
        ECAPIHelper.getInstance().apiEventSend(app);
        for (int i = 0; sent == null && i < 20; i++) {
            settle();
        }
        assertNotNull(sent.error);
        assertEquals(0, rows("messages", ECEventBaseData.class).stream().filter(e -> e.message.equals("three")).findFirst().get().sendingStatus);
    }

    @Test
    public void mediaIsUploadedOneByOneAndAFailedUploadIsRetriedLater() throws Exception {
        register();
        byte[][] images = {{1, 2, 3}, {4, 5}};
        for (byte[] image : images) {
            File file = File.createTempFile("image", ".jpg");
            Files.write(file.toPath(), image);
            ECMediaData media = new ECMediaData();
            media.uri = file.toURI().toString();
            ECDBLoaderService.getInstance().saveMedia(media);
        }
        app.startMediaSenderService();
        pump(() -> rows("media", ECMediaData.class).stream().allMatch(m -> m.sendingStatus == 1));
        List<ECMediaData> uploaded = rows("media", ECMediaData.class);
        assertEquals(2, uploaded.size());
        for (ECMediaData media : uploaded) {
            java.net.URLConnection connection = new URL(media.url).openConnection();
            connection.setRequestProperty("Authorization", PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
            assertArrayEquals(Files.readAllBytes(new File(new java.net.URI(media.uri)).toPath()), connection.getInputStream().readAllBytes());
        }

        server.stop();
        ECMediaData failing = uploaded.get(0);
        failing.sendingStatus = 0;
        ECDBLoaderService.getInstance().saveMedia(failing);
        ECAPIHelper.getInstance().apiEventMediaSend(app);
        pump(() -> rows("media", ECMediaData.class).stream().anyMatch(m -> m.retryCount == 1));
        assertEquals(1, rows("media", ECMediaData.class).stream().filter(m -> m.sendingStatus == 0).count());
    }

    @Test
    public void listingSavesNewMessagesOnceAndReportsErrors() throws Exception {
        register();
        EventBus.getDefault().register(this);
        reply("first");
        reply("second");
        ECAPIHelper.getInstance().apiEventList(app);
        pump(() -> listed != null);
        assertEquals(2, rows("messages", ECEventBaseData.class).size());
        long after = PreferenceManager.getDefaultSharedPreferences(app).getLong("afterDate", 0);
        assertTrue(after > 0);

        listed = null;
        ECAPIHelper.getInstance().apiEventList(app);
        pump(() -> listed != null);
        assertTrue(listed.events.isEmpty());
        assertEquals(2, rows("messages", ECEventBaseData.class).size());

        server.stop();
        listed = null;
        ECAPIHelper.getInstance().apiEventList(app);
        pump(() -> listed != null);
        assertNotNull(listed.error);
        assertEquals(2, rows("messages", ECEventBaseData.class).size());
    }

    private static ECEventBaseData message(String text) {
        ECEventBaseData event = new ECEventBaseData();
        event.type = "report";
        event.message = text;
        return event;
    }
}
