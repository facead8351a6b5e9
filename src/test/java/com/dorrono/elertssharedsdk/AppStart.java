/*
 * Starts the main activity on fresh state and lets the main looper run. If the main screen
 * launched another activity, that one is built from the recorded intent and reported as shown over
 * the main screen. The view tree is then walked depth-first, printing each TextView's text, or its
 * hint in brackets when the text is empty.
 */
package com.dorrono.elertssharedsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start: prints the screen that shows and what is on it. Not part of the test run. */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Activity shown = startMain(null).get();
		settle();
		Intent next = shadowOf(shown).getNextStartedActivity();
		String screen = shown.getClass().getSimpleName();
		if (next != null) {
			// Robolectric records started activities without creating them, so the next screen is
			// built and set up here from its class name.
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			screen = shown.getClass().getSimpleName() + " over " + screen;
		}
		System.out.println("Showing " + screen);
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
