/*
 * Shows the active organization's name and redraws it on every ECOrganizationChangedEvent. The
 * change button lists the organizations from getAppOrgs in a dialog and hands the chosen one to
 * setActiveOrg; the name changes only through the event. The fragment is registered with the
 * EventBus only while its view exists.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/** Shows the active organization and lets the user pick another joined one. */
public class ECJumpFragment extends Fragment {
	private TextView nameView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_jump, container, false);
		nameView = view.findViewById(R.id.jump_org_name);
		view.findViewById(R.id.jump_change_btn).setOnClickListener(v -> changeOrgs(true));
		showActiveOrg();
		// Registered after nameView is set, so onEvent always has a view to write into.
		EventBus.getDefault().register(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ECOrganizationChangedEvent event) {
		showActiveOrg();
	}

	/**
	 * With cancelable false, neither Back nor a touch outside the dialog closes it, so a choice is
	 * forced.
	 */
	public void changeOrgs(boolean cancelable) {
		Context context = getActivity();
		List<ECOrganizationData> orgs = ECOrganizationHelper.getAppOrgs(context);
		// names is index-aligned with orgs, so the dialog's which maps straight to
		// orgs.get(which). An empty list shows only the title.
		String[] names = new String[orgs.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = orgs.get(i).name;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.choose_org)
				.setItems(names, (dialog, which) -> ECOrganizationHelper.setActiveOrg(context, orgs.get(which)))
				.setCancelable(cancelable)
				.show();
	}

	private void showActiveOrg() {
		ECOrganizationData org = ECOrganizationHelper.getActiveOrg(getActivity());
		// With no active organization, the no_org text is shown.
		nameView.setText(org == null ? getString(R.string.no_org) : org.name);
	}
}
