/*
 * Shows the stored messages in a ListFragment and rebuilds the whole adapter when the view is
 * created and after every list or send event, whether it succeeded or failed. Each row shows the
 * message's toString, which is its message text. A tap is passed to the host activity if it
 * implements OnFragmentInteractionListener.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.ui.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.ui.events.ECAPIEventSendEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/** The stored messages, newest first, refreshed after each listing or send. */
public class ECMainListFragment extends ListFragment {

	/**
	 * Host activities implement this to receive the tapped message.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(ECEventBaseData message);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refresh();
		// Paired with unregister in onDestroyView, so events never reach a fragment without a
		// view.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ECAPIEventListEvent event) {
		refresh();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(ECAPIEventSendEvent event) {
		refresh();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A host without the interface simply ignores taps instead of failing on a cast.
		if (getActivity() instanceof OnFragmentInteractionListener) {
			((OnFragmentInteractionListener) getActivity()).onFragmentInteraction((ECEventBaseData) l.getItemAtPosition(position));
		}
	}

	private void refresh() {
		// If the database service is not running yet, the list is empty until the next list or
		// send event.
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
				ECDBLoaderService.isInstanceCreated() ? ECDBLoaderService.getInstance().getMessages() : new ArrayList<>()));
	}
}
