/*
 * The profile form. KEYS and the array from fields() are index-aligned, so key i belongs to field
 * i both when onCreateView loads the values and when onPause saves them. Views are bound with
 * ButterKnife in onCreateView and unbound in onDestroyView. Saved values are trimmed and written
 * synchronously.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrono.ecsdk.ui.R;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/** The profile form: filled from the preferences and saved back to them when it pauses. */
public class ECProfileFragment extends Fragment {
	/**
	 * Order must match fields(); a new field needs an entry at the same index in both.
	 */
	private static final String[] KEYS = {"first_name", "last_name", "email", "phone", "badge"};
	EditText firstNameTV;
	EditText lastNameTV;
	EditText emailTV;
	EditText phoneTV;
	EditText badgeTV;
	private Unbinder unbinder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		unbinder = ButterKnife.bind(this, view);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		EditText[] fields = fields();
		for (int i = 0; i < KEYS.length; i++) {
			// A missing key shows as an empty field.
			fields[i].setText(prefs.getString(KEYS[i], ""));
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		EditText[] fields = fields();
		for (int i = 0; i < KEYS.length; i++) {
			// For example, " Ann " is saved as "Ann"; an empty field saves "" instead of removing
			// the key.
			editor.putString(KEYS[i], fields[i].getText().toString().trim());
		}
		editor.commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onPause runs before this, so the save still sees the bound fields.
		unbinder.unbind();
	}

	public void privacyAction() {
		// Opens privacy_url in whichever app handles VIEW; if none does, startActivity throws
		// ActivityNotFoundException.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))));
	}

	private EditText[] fields() {
		return new EditText[]{firstNameTV, lastNameTV, emailTV, phoneTV, badgeTV};
	}
}
