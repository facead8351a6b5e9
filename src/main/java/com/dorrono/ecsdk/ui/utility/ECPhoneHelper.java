/*
 * Formats phone numbers for the device's country and shows a confirm dialog whose message comes
 * from PROMPTS by kind, with the number filled in. Its positive button opens the dialer on that
 * number, which does not place the call. The overload without a number uses the active
 * organization's phone, or the CALL_NUMBER string when there is no organization or it has no
 * phone.
 */
package com.dorrono.ecsdk.ui.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import java.util.Locale;

/** Phone numbers and the call prompt. Prompt kinds: 0 panic failed, 1 panic sent, 2 call. */
public class ECPhoneHelper {
	/**
	 * Indexed by the kind argument, so kind must be 0, 1 or 2.
	 */
	private static final int[] PROMPTS = {R.string.call_prompt_panic_failed, R.string.call_prompt_panic_sent, R.string.call_prompt_call};

	public static String formatNumber(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		// PhoneNumberUtils.formatNumber returns null for input it cannot format; the raw number is
		// returned in that case.
		return formatted == null ? number : formatted;
	}

	public static void showCallPrompt(Activity activity, int kind) {
		ECOrganizationData org = ECOrganizationHelper.getActiveOrg(activity);
		String number = org != null && org.phone != null ? org.phone : activity.getString(R.string.CALL_NUMBER);
		showCallPrompt(activity, number, kind);
	}

	public static void showCallPrompt(Activity activity, String number, int kind) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(PROMPTS[kind], number))
				.setPositiveButton(R.string.call, (dialog, which) ->
						activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
