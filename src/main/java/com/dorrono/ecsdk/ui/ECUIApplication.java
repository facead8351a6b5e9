/*
 * Registers itself for activity lifecycle callbacks, creates the ECAPIHelper singleton early and
 * starts the database service when the process starts. currentActivity tracks the resumed activity
 * and mainActivity is cleared when the activity it holds is destroyed. The sender services are
 * started and stopped through Intents by class.
 */
package com.dorrono.ecsdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.service.ECMediaSenderService;
import com.dorrono.ecsdk.ui.service.ECMessageSenderService;
import com.dorrono.ecsdk.ui.utility.ECAPIHelper;

/**
 * The application: tracks the current and main activities, starts the database service and
 * starts or ends the two sender services.
 */
public class ECUIApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Static and compared by identity in the callbacks below; either one may be null.
	 */
	public static Activity currentActivity;
	public static Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		ECAPIHelper.getInstance();
		startService(new Intent(this, ECDBLoaderService.class));
	}

	public void startMessageSenderService() {
		// Starting a service that is already running creates no second instance; it only delivers
		// another start command.
		startService(new Intent(this, ECMessageSenderService.class));
	}

	public void endMessageSenderService() {
		stopService(new Intent(this, ECMessageSenderService.class));
	}

	public void startMediaSenderService() {
		startService(new Intent(this, ECMediaSenderService.class));
	}

	public void endMediaSenderService() {
		stopService(new Intent(this, ECMediaSenderService.class));
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Cleared only if the paused activity is still the current one, so an older activity's
		// late pause does not erase a newer one.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Checked by identity, so destroying any other activity leaves mainActivity unchanged.
		if (mainActivity == activity) {
			mainActivity = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
