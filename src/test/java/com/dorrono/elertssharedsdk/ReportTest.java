/*
 * Drives ECSharedReportActivity with Robolectric against the test server. The helpers fill in the
 * details and the first option field, press send, and finish the report before resuming the main
 * activity. The alert text is read from the bar the Alerter stub adds to the window under
 * Alerter.TAG. The main activity is paused before the report opens and resumed after it closes,
 * matching how one activity covers another. Only then does the main screen show the result alert
 * that the pump conditions wait for.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.dorrono.ecsdk.api.model.event.*;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.elertssharedsdk.activity.ECSharedReportActivity;
import com.tapadoo.alerter.Alerter;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The report screen, sending a report with photos, the result alert and retries. */
public class ReportTest extends AppTest {

	/**
	 * The first child of the options container is the first report item's input, whose hint is
	 * "What happened?".
	 */
	private static EditText item(Activity report) {
		return (EditText) ((LinearLayout) report.findViewById(R.id.report_options_container)).getChildAt(0);
	}

	/**
	 * In the stub's bar the icon is child 0 and the text is child 1. With no bar the result is "",
	 * so callers can test isEmpty.
	 */
	private static String alert(Activity activity) {
		View bar = activity.getWindow().getDecorView().findViewWithTag(Alerter.TAG);
		return bar == null ? "" : ((TextView) ((LinearLayout) bar).getChildAt(1)).getText().toString();
	}

	private ActivityController<ECSharedReportActivity> report(ActivityController<ECSharedMainActivity> main) {
		main.pause();
		ActivityController<ECSharedReportActivity> report = Robolectric.buildActivity(ECSharedReportActivity.class).setup();
		((TextView) report.get().findViewById(R.id.report_details)).setText("Broken light");
		item(report.get()).setText("Lighting");
		return report;
	}

	private static void send(ActivityController<ECSharedReportActivity> report, ActivityController<ECSharedMainActivity> main) {
		click(report.get(), R.id.report_send);
		// A successful send must finish the report before its lifecycle is wound down and main
		// resumes.
		assertTrue(report.get().isFinishing());
		report.pause().stop().destroy();
		main.resume();
	}

	@Test
	public void formChecksRequiredFieldsAndTakesPhotosUpToTheLimit() throws Exception {
		joinOrgs();
		ECSharedReportActivity report = Robolectric.buildActivity(ECSharedReportActivity.class).setup().get();
		assertEquals("What happened?", item(report).getHint().toString());
		// Three camera presses: only the first two start a picker, so the third returns null and
		// the adapter holds 2 images.
		for (int i = 0; i < 3; i++) {
			click(report, R.id.report_camera_btn);
			Intent pick = shadowOf(report).getNextStartedActivity();
			assertEquals(i < 2, pick != null);
			if (pick != null) {
				shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///photo" + i)));
			}
		}
		assertEquals(2, ((RecyclerView) report.findViewById(R.id.report_image_rv)).getAdapter().getItemCount());
		// The first send, with empty details, sets an error on details. The second, with the
		// option still empty, sets an error on the option. Neither finishes the screen or stores a
		// message.
		click(report, R.id.report_send);
		assertNotNull(((TextView) report.findViewById(R.id.report_details)).getError());
		((TextView) report.findViewById(R.id.report_details)).setText("Broken light");
		click(report, R.id.report_send);
		assertNotNull(item(report).getError());
		assertFalse(report.isFinishing());
		assertTrue(rows("messages", ECEventBaseData.class).isEmpty());
	}

	@Test
	public void reportWithPhotosIsSentAndAlertedAndNotReopened() throws Exception {
		joinOrgs();
		ActivityController<ECSharedMainActivity> main = startMain(null);
		ActivityController<ECSharedReportActivity> report = report(main);
		// While the report is open, a freshly started main names ECSharedReportActivity as its
		// next activity; after sending, the check on the last line expects null.
		assertEquals("ECSharedReportActivity", next(startMain(null).get()));
		for (int i = 0; i < 2; i++) {
			click(report.get(), R.id.report_camera_btn);
			shadowOf(report.get()).receiveResult(shadowOf(report.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse(PHOTO)));
		}
		send(report, main);
		// Waits until the alert shows and every stored media row has sendingStatus 1.
		pump(() -> !alert(main.get()).isEmpty() && rows("media", ECMediaData.class).stream().allMatch(m -> m.sendingStatus == 1));
		assertEquals("Your report was sent. For emergencies call 6175550000", alert(main.get()));
		assertEquals("Lighting", server.events.get(0).getAsJsonArray("items").get(0).getAsJsonObject().get("value").getAsString());
		assertEquals(2, rows("media", ECMediaData.class).size());
		// Notification id 1 is expected to be the sending notification, titled "Report sent".
		Notification sending = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("Report sent", sending.extras.getString(Notification.EXTRA_TITLE));

		// Clicking the alert bar asks whether to call the number, written in its formatted form.
		main.get().getWindow().getDecorView().findViewWithTag(Alerter.TAG).performClick();
		assertEquals("Call (617) 555-0000?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(next(startMain(null).get()));
	}

	@Test
	public void reportFailingWhileTheServerIsDownIsSentAtTheNextStart() throws Exception {
		joinOrgs();
		ActivityController<ECSharedMainActivity> main = startMain(null);
		ActivityController<ECSharedReportActivity> report = report(main);
		// The server stops after the form is filled and before sending, so the send fails.
		server.stop();
		send(report, main);
		pump(() -> !alert(main.get()).isEmpty());
		assertEquals("Your report could not be sent yet. For emergencies call 911", alert(main.get()));
		shadowOf(app).clearStartedServices();
		settle();
		// After settling, the stored message is still marked unsent (0).
		assertEquals(0, rows("messages", ECEventBaseData.class).get(0).sendingStatus);

		// A fresh StandInServer starts with no tokens, because they are held only in memory, so
		// the device registers again before main restarts.
		server = new StandInServer(orgsFile);
		register();
		shadowOf(app).clearStartedServices();
		main.pause().stop().destroy();
		startMain(null);
		// The stored report reaches the new server exactly once.
		pump(() -> server.events.size() == 1);
	}
}
