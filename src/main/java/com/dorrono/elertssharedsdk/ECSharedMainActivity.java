/*
 * Main screen activity built on ECMainActivity. It sets up crash reporting, analytics and the blur
 * view, then on each start refreshes the organization list and checks how long the app was away.
 * The call button gets a hold-to-panic touch listener when the active organization enables panic,
 * and a pass-through listener otherwise. Organization change events can restart the activity,
 * either at once or deferred to onResume through a flag. onStop saves the last-opened time that
 * onStart compares against, and onboarding state in the default shared preferences decides which
 * screen follows.
 */
package com.dorrono.elertssharedsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.ECMainActivity;
import com.dorrono.ecsdk.ui.ECUIApplication;
import com.dorrono.ecsdk.ui.activity.ECReportActivity;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.fragments.ECJumpFragment;
import com.dorrono.ecsdk.ui.fragments.ECMainListFragment;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;
import com.dorrono.ecsdk.ui.utility.ECPanicHelper;
import com.dorrono.ecsdk.ui.utility.ECPhoneHelper;
import com.dorrono.ecsdk.utils.ECLocaleManager;
import com.dorrono.ecsdk.utils.ECLog;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;
import com.dorrono.elertssharedsdk.activity.ECSharedReportActivity;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;
import com.dorrono.elertssharedsdk.utility.ECAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import eightbitlab.com.blurview.RenderScriptBlur;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;

/**
 * Main Activity extends ECMainActivity which is part of the ECUI package to render the default UIs.
 */
public class ECSharedMainActivity extends ECMainActivity implements ECMainListFragment.OnFragmentInteractionListener {
    /**
     * Set by onEvent when a restart is needed while the activity isn't running; onResume checks it
     * and restarts.
     */
    private boolean restartOnResume = false;
    /**
     * Hold time in milliseconds before a press counts as a panic, passed to postDelayed (3000 = 3
     * seconds).
     */
    private int longClickDuration = 3000;
    /**
     * True while the call button is held down; ACTION_UP and ACTION_CANCEL clear it so a pending
     * delayed check does nothing.
     */
    private boolean isLongPress = false;
    /**
     * Records that panic fired for the current press, so its ACTION_UP skips the normal click.
     */
    private boolean triggeredLongPress = false;
    /**
     * Press counter; each delayed check compares its captured number against this to ignore checks
     * left over from earlier presses.
     */
    private int presses = 0;
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Called during initialization.
     * @param savedInstanceState The current saved state of the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash reporting is initialized before super.onCreate so that failures during base-class
        // setup are also captured.
        Fabric.with(getApplication(), new Crashlytics());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        super.onCreate(savedInstanceState);
        // setBlur uses the inherited blurView, so it must follow super.onCreate.
        this.setBlur();
        // Publishes this instance through a static field on ECUIApplication.
        ECUIApplication.mainActivity = this;
    }

    /**
     * Setup Push service (Firebase)
     */
    @Override
    public void setupPushService() {
        ECFirebaseMessagingService.registerFCM(this);
    }

    /*
     * Configure Blur
     */
    private void setBlur() {
        // The blur wraps the window's content root and reuses the window background, so blurred
        // output is drawn over the same background; radius 2 gives a light blur.
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        blurView.setupWith(rootView)
            .windowBackground(windowBackground)
            .blurAlgorithm(new RenderScriptBlur(this))
            .blurRadius(2);

    }

    /**
     * On Start UI.
     */

    @Override
    public void onStart() {
        super.onStart();

        // The refresh below runs only when onboarding is complete and a token is stored; otherwise
        // onStart does nothing beyond super.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean onboardingComplete =  prefs.getBoolean("onboarding_complete", false);
        String token =  prefs.getString("token", null);

        if (onboardingComplete && token != null) {
            ECAPIHelper.getInstance().apiOrganizationList(this, true, new AppConfigListener());
            hasActiveOrganization();

            // Defaults to now when no timestamp is stored yet, so a first start gives a zero
            // duration and no organization change.
            Date lastOpenedDate = new Date(prefs.getLong("last_opened_date", new Date().getTime()));
            Date currentDate = new Date(DateTimeUtils.currentTimeMillis());

            // Duration runs from now back to the last open, so it is negative; Math.abs handles
            // the sign. Example: last opened 80 hours ago gives -80, abs 80 ≥ 72, so
            // changeOrgs(false) is called. getStandardHours truncates, so 71h59m counts as 71 and
            // is skipped.
            Duration duration = new Duration(currentDate.getTime(), lastOpenedDate.getTime());

            if (Math.abs(duration.getStandardHours()) >= 72) {
                // The fragment may be missing, hence the null check; the cast assumes
                // R.id.fragment holds an ECJumpFragment.
                ECJumpFragment fragment = (ECJumpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
                if (fragment != null) {
                    fragment.changeOrgs(false);
                }
            }

            // The unsent-count queries are skipped when the loader service has not been created,
            // rather than creating it here.
            if (ECDBLoaderService.isInstanceCreated()) {
                ECDBLoaderService.getInstance().getUnSentCreatedMessagesCount();
                ECDBLoaderService.getInstance().getUnSentMediaCount();
            }
        }
    }

    /**
     * Check to see if there is an active organization
     * @return boolean if there is an active organization
     */
    @Override
    public boolean hasActiveOrganization() {
        // Only delegates to the base class.
        return super.hasActiveOrganization();
    }

    /**
     * On Resume
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Performs a restart that onEvent deferred because the activity wasn't running at the
        // time.
        if(restartOnResume) {
            restart();
        }
    }

    @Override
    public void updateUI() {
        // A null organization falls back to the default button title and removes panic handling.
        ECOrganizationData organizationData = ECOrganizationHelper.getActiveOrg(this);

        if (callBtnTitle != null) {
            if (organizationData != null && organizationData.getPhoneTitle() != null) {
                callBtnTitle.setText(getString(R.string.jump_call_btn_custom, organizationData.getPhoneTitle()));
            } else {
                callBtnTitle.setText(getString(R.string.jump_call_btn_title));
            }
        }

        if (organizationData != null && organizationData.enablePanic) {
            setupPanic();
        } else {
            removePanic();
        }
    }


    public void setupPanic()
    {
        // Holding the call button for longClickDuration sends a panic; a short tap performs a normal click
        callBtn.setOnTouchListener((v, event) -> {
            // Each press schedules a check after longClickDuration. If that press is still down
            // then, panic fires and the release below skips the normal click.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isLongPress = true;
                triggeredLongPress = false;
                // Example: a press at 0s released at 1s, then a second press at 2s. The first
                // check runs at 3s, sees presses == 2 and is ignored; the second fires at 5s only
                // if still held.
                final int press = ++presses;

                new Handler().postDelayed(() -> {
                    if (isLongPress && press == presses) {
                        triggeredLongPress = true;
                        panicAction();
                    }
                }, longClickDuration);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isLongPress = false;

                // A short tap never set triggeredLongPress, so it becomes a normal click;
                // returning false leaves the up event unconsumed.
                if (!triggeredLongPress) {
                    v.performClick();
                }
                return false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture clears the flag so the pending check won't fire, and no
                // click is performed.
                isLongPress = false;
            }

            // Consuming ACTION_DOWN keeps later events of the gesture coming to this listener.
            return true;
        });
    }

    public void panicAction()
    {
        final Activity activity = this;
        // The outcome only selects the call-prompt argument: 1 after a successful send, 0 after an
        // error. Progress is ignored.
        ECPanicHelper.sendPanic(this, new ECAPIListener<List<ECEventBaseData>>() {
            @Override
            public void onAPICompleted(List<ECEventBaseData> apiData) {
                if (activity != null) {
                    ECPhoneHelper.showCallPrompt(activity, 1);
                }
            }

            @Override
            public void onAPIError(ECError error) {
                if (activity != null) {
                    ECPhoneHelper.showCallPrompt(activity, 0);
                }
            }

            @Override
            public void onAPIProgress(long soFar, long total) {

            }
        });
    }

    public void removePanic()
    {
        // Replaces the hold-to-panic listener with one that consumes nothing, so touches reach the
        // button's normal click handling.
        callBtn.setOnTouchListener((v, event) -> {
            return false;
        });
    }



    /**
     * Report button action
     */

    @Override
    public void reportBtnAction() {
        // Without an active organization the report screen is not opened and only an error is
        // logged.
        if (hasActiveOrganization()) {
            Intent intent = new Intent();
            intent.setClass(this, ECSharedReportActivity.class);
            startActivity(intent);
        } else {
            ECLog.log(Log.ERROR, "Does not have active organization");
        }
    }

    /**
     * Analytics tracking
     * @param uri The opened app link
     */

    @Override
    public void processOpenAppUrl(Uri uri) {
        // The base class handles the link first, then the URL is logged as an Answers custom
        // event; uri must be non-null because toString is called on it.
        super.processOpenAppUrl(uri);
        Answers.getInstance().logCustom(new CustomEvent(ECAnalytics.OPEN_APP_LINK)
                .putCustomAttribute(ECAnalytics.PARAMS_URL, uri.toString()));
    }

    /**
     * ECOrganizationChangedEvent
     * @param event Event to respond to.
     */

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECOrganizationChangedEvent event) {
        // A restart happens only for a removal event whose new organization differs from the
        // previous one, and only when either organization needs language restriction. updateUI
        // runs for every event.
        if (event.removed) {
            if (event.organization != null && !event.organization.equals(event.previousOrganization)) {
                if (ECLocaleManager.shouldRestrictLanguageIfNeeded(event.organization) || ECLocaleManager.shouldRestrictLanguageIfNeeded(event.previousOrganization)) {
                    if(isRunning) {
                        restart();
                    } else {
                        restartOnResume = true;
                    }
                }
            }
        }

        this.updateUI();
    }

    /**
     * Displays the correct activity based on onboarding
     */

    @Override
    public void showCorrectActivity() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Onboarding takes priority. Otherwise the device is registered, and the report screen is
        // reopened if the stored last activity was ECReportActivity.
        if (ECOnboardingActivity.shouldShowOnboarding(this)) {
            showOnboarding();
        } else {
            registerDevice();
            Class<?> lastActivity;
            try {
                // The stored class name defaults to this activity; an unknown name also falls back
                // to it, so neither case opens a report.
                lastActivity = Class.forName(prefs.getString("lastActivity", ECSharedMainActivity.class.getName()));
            } catch (ClassNotFoundException e) {
                lastActivity = ECSharedMainActivity.class;
            }
            if (lastActivity == ECReportActivity.class) {
                reportBtnAction();
            }
        }
    }

    /**
     * Displays Onboarding Activity
     */

    public void showOnboarding() {
        Intent onboardingIntent = new Intent(this, ECOnboardingActivity.class);
        startActivity(onboardingIntent);
    }


    /**
     * On Pause UI
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On Stop UI Updates last date opened to Shared Preferences
     */
    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, storing the timestamp that onStart's 72-hour check reads on
        // the next start.
        editor.putLong("last_opened_date", new Date().getTime());
        editor.commit();
    }

    /**
     * onBackPressed
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onCreateOptionsMenu(Options Menu)
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ecmain, menu);
        // restoreActionBar runs after inflating so the action bar is set up along with the new
        // menu.
        this.restoreActionBar();
        return true;
    }

    /**
     * onOptionsItemSelected(Options Selected)
     * @param item The item selected.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            // The settings item is consumed with no action; all other items go to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
