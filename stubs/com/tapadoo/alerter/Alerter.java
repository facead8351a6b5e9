package com.tapadoo.alerter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Alerter: a bar with the icon and text on the given colour, added to the top of the
 * activity's window, clickable, removed by hide() or after its duration. Swiping is not offered.
 */
public class Alerter {
	public static final String TAG = "alerter";
	private static View shown;
	private final Activity activity;
	private final LinearLayout view;
	private final TextView text;
	private final ImageView icon;
	private long duration = 3000;

	private Alerter(Activity activity) {
		this.activity = activity;
		view = new LinearLayout(activity);
		view.setTag(TAG);
		view.setGravity(Gravity.CENTER_VERTICAL);
		icon = new ImageView(activity);
		text = new TextView(activity);
		text.setTextColor(0xFFFFFFFF);
		view.addView(icon);
		view.addView(text);
	}

	public static Alerter create(Activity activity) {
		return new Alerter(activity);
	}

	public Alerter setText(CharSequence message) {
		text.setText(message);
		return this;
	}

	public Alerter setBackgroundColorRes(int colorRes) {
		view.setBackgroundColor(activity.getColor(colorRes));
		return this;
	}

	public Alerter setIcon(int drawableRes) {
		icon.setImageResource(drawableRes);
		return this;
	}

	public Alerter setDuration(long millis) {
		duration = millis;
		return this;
	}

	public Alerter enableSwipeToDismiss() {
		return this;
	}

	public Alerter setOnClickListener(View.OnClickListener listener) {
		view.setOnClickListener(listener);
		return this;
	}

	/**
	 * Here show returns nothing and the bar appears and leaves without animation, unlike Alerter,
	 * whose show returns the Alert and animates it in and out.
	 */
	public void show() {
		hide();
		((ViewGroup) activity.getWindow().getDecorView()).addView(view,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		shown = view;
		view.postDelayed(() -> {
			if (shown == view) {
				hide();
			}
		}, duration);
	}

	public static void hide() {
		if (shown != null && shown.getParent() != null) {
			((ViewGroup) shown.getParent()).removeView(shown);
		}
		shown = null;
	}
}
