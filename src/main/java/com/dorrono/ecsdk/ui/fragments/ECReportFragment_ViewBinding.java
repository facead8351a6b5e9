/*
 * Binds an ECReportFragment to its layout with ButterKnife: the constructor fills the message
 * text, options container, camera button and image list fields, and gives the camera and send
 * buttons debounced clicks that call selectMedia and finishMessage. unbind nulls those fields and
 * removes both click listeners, and it may run only once, since the target is cleared on the first
 * call.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorrono.ecsdk.ui.R;

public class ECReportFragment_ViewBinding implements Unbinder {
  private ECReportFragment target;

  /**
   * Camera button view, kept so unbind can remove its listener.
   */
  private View view2131493185;

  /**
   * Send button view, kept for the same reason.
   */
  private View view2131493200;

  @UiThread
  public ECReportFragment_ViewBinding(final ECReportFragment target, View source) {
    this.target = target;

    View view;
    target.mMessageTV = Utils.findRequiredViewAsType(source, R.id.report_details, "field 'mMessageTV'", TextView.class);
    target.mReportOptionsContainer = Utils.findRequiredViewAsType(source, R.id.report_options_container, "field 'mReportOptionsContainer'", LinearLayout.class);
    // A single lookup serves both the mCameraButton field and the selectMedia click, so castView
    // only checks the type of the view already found.
    view = Utils.findRequiredView(source, R.id.report_camera_btn, "field 'mCameraButton' and method 'selectMedia'");
    target.mCameraButton = Utils.castView(view, R.id.report_camera_btn, "field 'mCameraButton'", ImageView.class);
    view2131493185 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.selectMedia();
      }
    });
    target.mImageRV = Utils.findRequiredViewAsType(source, R.id.report_image_rv, "field 'mImageRV'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.report_send, "method 'finishMessage'");
    view2131493200 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.finishMessage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ECReportFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw above rather than release the views twice.
    this.target = null;

    target.mMessageTV = null;
    target.mReportOptionsContainer = null;
    target.mCameraButton = null;
    target.mImageRV = null;

    // Both listeners are removed so the released buttons no longer call into the fragment.
    view2131493185.setOnClickListener(null);
    view2131493185 = null;
    view2131493200.setOnClickListener(null);
    view2131493200 = null;
  }
}
