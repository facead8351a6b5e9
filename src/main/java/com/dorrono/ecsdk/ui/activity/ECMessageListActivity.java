/*
 * Shows the message list by inflating activity_message_list; the layout supplies all content and
 * the activity keeps no state.
 */
package com.dorrono.ecsdk.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dorrono.ecsdk.ui.R;

/** The list of messages, shown by ECMainListFragment. */
public class ECMessageListActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
	}
}
