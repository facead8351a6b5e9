/*
 * Builds a report form from the active organization's report items, with one EditText per item in
 * the same order, plus a horizontal strip of picked images. selectMedia opens the system image
 * picker while fewer images than the organization's mediaLimit are chosen. onActivityResult
 * appends each returned Uri to the list that the strip's adapter reads. finishMessage checks the
 * message and the required items, then saves one report event and one media row per image keyed by
 * the event's uuid. It then starts both sender services and finishes the activity. onCreateView
 * must run first, because it fills items and itemFields, which finishMessage walks by index.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECReportItemData;
import com.dorrono.ecsdk.ui.ECUIApplication;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.database.ECDBLoaderService;
import com.dorrono.ecsdk.utils.ECLog;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The report form of the active organization: the message, one field per report item and up to
 * mediaLimit photos. Sending saves the report and its photos for the sender services.
 */
public class ECReportFragment extends Fragment {
	/**
	 * Request code that onActivityResult matches, so results of other requests passing through
	 * this fragment add no image.
	 */
	private static final int PICK_IMAGE = 1;
	TextView mMessageTV;
	LinearLayout mReportOptionsContainer;
	ImageView mCameraButton;
	RecyclerView mImageRV;
	private Unbinder unbinder;
	private ECOrganizationData organization;
	/**
	 * items and itemFields are parallel: they are filled in the same loop, so index i of
	 * itemFields is the field for index i of items, and finishMessage depends on that.
	 */
	private final List<ECReportItemData> items = new ArrayList<>();
	private final List<EditText> itemFields = new ArrayList<>();
	/**
	 * Picked image Uris in pick order; the adapter displays them and finishMessage saves each one
	 * as a media row.
	 */
	private final ArrayList<Uri> images = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_report, container, false);
		unbinder = ButterKnife.bind(this, view);
		// When there is no organization or it has no report, the form keeps only the message
		// field, and selectMedia sees a limit of 0.
		organization = ECOrganizationHelper.getActiveOrg(getActivity());
		if (organization != null && organization.report != null) {
			organization.setupRequiredTypes();
			items.addAll(organization.report.items);
		}
		for (ECReportItemData item : items) {
			EditText field = new EditText(getActivity());
			field.setHint(item.title);
			mReportOptionsContainer.addView(field);
			itemFields.add(field);
		}
		// Horizontal strip whose cells are 200x200 ImageViews created in code.
		mImageRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		mImageRV.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				ImageView image = new ImageView(parent.getContext());
				image.setLayoutParams(new RecyclerView.LayoutParams(200, 200));
				return new RecyclerView.ViewHolder(image) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				// Decodes the image from its content Uri on every bind; a failed open is logged
				// and the recycled cell keeps whatever bitmap it showed before.
				try (InputStream in = getActivity().getContentResolver().openInputStream(images.get(position))) {
					((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (IOException e) {
					ECLog.logException(e);
				}
			}

			@Override
			public int getItemCount() {
				return images.size();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the ButterKnife view bindings made in onCreateView.
		unbinder.unbind();
	}

	public void selectMedia() {
		// With no organization the limit is 0 and the picker never opens; with mediaLimit 3, a
		// call after three picks does nothing.
		int limit = organization == null ? 0 : organization.mediaLimit;
		if (images.size() < limit) {
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that returns a Uri is kept; a cancelled pick adds nothing.
		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			images.add(data.getData());
			// The adapter reads images directly, so a full refresh is enough to show the new
			// entry.
			mImageRV.getAdapter().notifyDataSetChanged();
		}
	}

	public void finishMessage() {
		// Validation stops at the first failure; a message that is empty after trimming gets an
		// error and nothing is saved.
		String message = mMessageTV.getText().toString().trim();
		if (message.isEmpty()) {
			mMessageTV.setError(getString(R.string.error_field_required));
			return;
		}
		// Each item's value is written before its required check, so items before a failing
		// required item keep their new values even though nothing is saved.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).value = itemFields.get(i).getText().toString().trim();
			if (items.get(i).required && items.get(i).value.isEmpty()) {
				itemFields.get(i).setError(getString(R.string.error_field_required));
				return;
			}
		}
		// The event is saved before its media, and each media row copies event.uuid afterwards so
		// it points at that event.
		ECEventBaseData event = new ECEventBaseData();
		event.type = "report";
		event.message = message;
		// Without an active organization the event is filed under id 0.
		event.organizationId = organization == null ? 0 : organization.id;
		event.items = items;
		ECDBLoaderService db = ECDBLoaderService.getInstance();
		db.saveMessages(Collections.singletonList(event), false);
		for (Uri image : images) {
			ECMediaData media = new ECMediaData();
			media.eventUuid = event.uuid;
			media.uri = image.toString();
			db.saveMedia(media);
		}
		// The services start only after both saves return, so the rows already exist when they
		// run.
		ECUIApplication app = (ECUIApplication) getActivity().getApplication();
		app.startMessageSenderService();
		app.startMediaSenderService();
		getActivity().finish();
	}
}
