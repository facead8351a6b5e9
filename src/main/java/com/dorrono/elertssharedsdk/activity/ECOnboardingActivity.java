/*
 * Shows the onboarding layout. Tapping the done button sets the onboarding_complete flag and
 * closes the screen. shouldShowOnboarding reads that flag and returns true until it is set.
 */
package com.dorrono.elertssharedsdk.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.dorrono.elertssharedsdk.R;

/** First start: the profile form and a done button that completes onboarding. */
public class ECOnboardingActivity extends FragmentActivity {
	public static boolean shouldShowOnboarding(Context ctx) {
		return !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("onboarding_complete", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);
		findViewById(R.id.onboarding_done).setOnClickListener(v -> {
			// commit runs before finish, so the flag is written when the screen underneath resumes
			// and checks it.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("onboarding_complete", true).commit();
			finish();
		});
	}
}
