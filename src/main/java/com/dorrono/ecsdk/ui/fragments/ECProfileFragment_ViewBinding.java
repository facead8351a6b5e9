/*
 * Wires an ECProfileFragment to its layout with ButterKnife: the constructor fills five EditText
 * fields from the source view and gives the privacy button a debounced click that calls
 * privacyAction, and unbind undoes both. The constructor must run before unbind, and unbind works
 * once only, because a second call finds target already null and throws.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorrono.ecsdk.ui.R;

public class ECProfileFragment_ViewBinding implements Unbinder {
  private ECProfileFragment target;

  /**
   * Kept so unbind can remove the click listener that the constructor set.
   */
  private View view2131493178;

  @UiThread
  public ECProfileFragment_ViewBinding(final ECProfileFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or the view is not an
    // EditText, so a layout change breaks binding at once.
    target.firstNameTV = Utils.findRequiredViewAsType(source, R.id.profile_first_name_tv, "field 'firstNameTV'", EditText.class);
    target.lastNameTV = Utils.findRequiredViewAsType(source, R.id.profile_last_name_tv, "field 'lastNameTV'", EditText.class);
    target.emailTV = Utils.findRequiredViewAsType(source, R.id.profile_email_tv, "field 'emailTV'", EditText.class);
    target.phoneTV = Utils.findRequiredViewAsType(source, R.id.profile_phone_tv, "field 'phoneTV'", EditText.class);
    target.badgeTV = Utils.findRequiredViewAsType(source, R.id.profile_badge_tv, "field 'badgeTV'", EditText.class);
    view = Utils.findRequiredView(source, R.id.profile_privacy_btn, "method 'privacyAction'");
    view2131493178 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.privacyAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ECProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views are released, so a repeated unbind fails at the check above instead
    // of touching the views again.
    this.target = null;

    target.firstNameTV = null;
    target.lastNameTV = null;
    target.emailTV = null;
    target.phoneTV = null;
    target.badgeTV = null;

    view2131493178.setOnClickListener(null);
    view2131493178 = null;
  }
}
