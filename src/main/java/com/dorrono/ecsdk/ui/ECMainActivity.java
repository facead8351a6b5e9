/*
 * Abstract base of the main screen. onCreate wires the call and report buttons, registers with the
 * EventBus, runs the subclass hooks setupPushService and updateUI, and uses a VIEW link to select
 * an organization by short code. onStart asks the subclass for showCorrectActivity each time the
 * screen becomes visible. Unsent-count events start the matching sender service. registerDevice
 * stores the server token in default preferences once, then fetches organizations and refreshes
 * the action bar title.
 */
package com.dorrono.ecsdk.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;
import com.dorrono.ecsdk.ui.events.ECDBUnsentCountEvent;
import com.dorrono.ecsdk.ui.model.ECUIClientData;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.ui.utility.ECPhoneHelper;
import com.dorrono.ecsdk.utils.ECLog;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eightbitlab.com.blurview.BlurView;

/**
 * The main screen: the jump fragment, the call and report buttons and the message list. The app
 * fills in what differs per app.
 */
public abstract class ECMainActivity extends FragmentActivity {
	protected BlurView blurView;
	protected View callBtn;
	protected TextView callBtnTitle;
	/**
	 * True only between onResume and onPause, that is, while the screen is in the foreground.
	 */
	protected boolean isRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecmain);
		blurView = findViewById(R.id.blurView);
		callBtn = findViewById(R.id.callBtn);
		callBtnTitle = findViewById(R.id.callBtnTitle);
		callBtn.setOnClickListener(v -> ECPhoneHelper.showCallPrompt(this, 2));
		findViewById(R.id.reportBtn).setOnClickListener(v -> reportBtnAction());
		// Paired with unregister in onDestroy, so events also arrive while the activity is
		// stopped.
		EventBus.getDefault().register(this);
		setupPushService();
		updateUI();
		Intent intent = getIntent();
		// Only a VIEW intent that carries data (a link) is handled; an ordinary launch has none.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			processOpenAppUrl(intent.getData());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so returning from another screen checks
		// again.
		showCorrectActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public abstract void setupPushService();

	public abstract void showCorrectActivity();

	public abstract void updateUI();

	public abstract void reportBtnAction();

	public abstract void onEvent(ECOrganizationChangedEvent event);

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ECDBUnsentCountEvent event) {
		// A count of zero starts nothing; otherwise media picks the service. For example, count 3
		// with media false starts the message sender.
		if (event.count > 0) {
			ECUIApplication app = (ECUIApplication) getApplication();
			if (event.media) {
				app.startMediaSenderService();
			} else {
				app.startMessageSenderService();
			}
		}
	}

	public boolean hasActiveOrganization() {
		return ECOrganizationHelper.getActiveOrg(this) != null;
	}

	public void registerDevice() {
		// A stored token means the device is already registered, so no second registration is
		// sent.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("token", null) != null) {
			return;
		}
		ECSDK.registerDevice(this, new ECAPIListener<ECClientData>() {
			@Override
			public void onAPIProgress(long soFar, long total) {
			}

			@Override
			public void onAPICompleted(ECClientData client) {
				// commit writes synchronously, so the token is stored before the organization
				// request starts.
				PreferenceManager.getDefaultSharedPreferences(ECMainActivity.this).edit().putString("token", client.token).commit();
				ECAPIHelper.getInstance().apiOrganizationList(ECMainActivity.this, true, new AppConfigListener());
			}

			@Override
			public void onAPIError(ECError error) {
				ECLog.log(Log.ERROR, "Registration failed: " + error.errorMessage);
			}
		}, new ECUIClientData(this));
	}

	public void restart() {
		recreate();
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		ECOrganizationData org = ECOrganizationHelper.getActiveOrg(this);
		if (actionBar != null) {
			// The app name is shown when no organization is active.
			actionBar.setTitle(org != null ? org.name : getString(R.string.app_name));
		}
	}

	public void processOpenAppUrl(Uri uri) {
		// For example, a link ending in "ABC" activates each app organization whose shortCode is
		// "ABC"; if several match, the last one wins. With no match, or no path segment, the
		// active one stays.
		String code = uri.getLastPathSegment();
		for (ECOrganizationData org : ECOrganizationHelper.getAppOrgs(this)) {
			if (code != null && code.equals(org.shortCode)) {
				ECOrganizationHelper.setActiveOrg(this, org);
			}
		}
	}

	public void onFragmentInteraction(ECEventBaseData message) {
		// The tapped message is not passed on; the list screen opens at its start.
		startActivity(new Intent(this, ECMessageListActivity.class));
	}

	/**
	 * An inner class, so it can call restoreActionBar; it keeps the activity referenced until the
	 * call answers.
	 */
	public class AppConfigListener implements ECAPIListener<Object> {
		@Override
		public void onAPIProgress(long soFar, long total) {
		}

		@Override
		public void onAPICompleted(Object apiData) {
			restoreActionBar();
		}

		@Override
		public void onAPIError(ECError error) {
			ECLog.log(Log.ERROR, "Organizations not fetched: " + error.errorMessage);
		}
	}
}
