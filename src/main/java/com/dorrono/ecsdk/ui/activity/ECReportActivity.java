package com.dorrono.ecsdk.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.dorrono.ecsdk.ui.R;

/**
 * Hosts ECReportFragment. While open, lastActivity names this screen so that a restarted app
 * comes back to it.
 */
public class ECReportActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("lastActivity", ECReportActivity.class.getName()).commit();
	}

	@Override
	public void finish() {
		PreferenceManager.getDefaultSharedPreferences(this).edit().remove("lastActivity").commit();
		super.finish();
	}
}
