/*
 * Builds the client credentials from the default shared preferences: the stored token goes to the
 * ECClientData constructor, and the profile and push-token fields are copied in, each null when
 * its key was never written.
 */
package com.dorrono.ecsdk.ui.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.api.model.ECClientData;
import com.google.gson.annotations.Expose;

/** The client with the stored token, the profile and the push token, read from the preferences. */
public class ECUIClientData extends ECClientData {
	@Expose
	public String firstName, lastName, email, phone, badge, pushToken;

	public ECUIClientData(Context context) {
		super(PreferenceManager.getDefaultSharedPreferences(context).getString("token", null));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		firstName = prefs.getString("first_name", null);
		lastName = prefs.getString("last_name", null);
		email = prefs.getString("email", null);
		phone = prefs.getString("phone", null);
		badge = prefs.getString("badge", null);
		pushToken = prefs.getString("push_token", null);
	}
}
