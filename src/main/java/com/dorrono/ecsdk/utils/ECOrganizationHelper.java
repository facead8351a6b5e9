/*
 * Keeps the active organization and the joined and available lists in the default preferences as
 * storeGson JSON, each under its own key. setActiveOrg always posts an ECOrganizationChangedEvent
 * on the default EventBus. setAppOrgs posts one only when the active organization changes hands,
 * and otherwise re-stores it silently. Every write uses commit, so a read right after returns the
 * new value.
 */
package com.dorrono.ecsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/** The active, joined and available organizations, kept in the default preferences as JSON. */
public class ECOrganizationHelper {
	private static final String ACTIVE = "active_org";
	private static final String JOINED = "app_orgs";
	private static final String AVAILABLE = "available_orgs";

	public static ECOrganizationData getActiveOrg(Context ctx) {
		String json = prefs(ctx).getString(ACTIVE, null);
		// Each call parses a fresh object, so changes to the result are not stored until it is
		// passed back to setActiveOrg.
		return json == null ? null : ECUtils.storeGson.fromJson(json, ECOrganizationData.class);
	}

	public static void setActiveOrg(Context ctx, ECOrganizationData org) {
		ECOrganizationData previous = getActiveOrg(ctx);
		storeActive(ctx, org);
		// Posts even when org equals the previous one, with the removed flag false.
		EventBus.getDefault().post(new ECOrganizationChangedEvent(org, previous, false));
	}

	public static List<ECOrganizationData> getAppOrgs(Context ctx) {
		String json = prefs(ctx).getString(JOINED, null);
		if (json == null) {
			return new ArrayList<>();
		}
		return ECUtils.storeGson.fromJson(json, new TypeToken<List<ECOrganizationData>>() {}.getType());
	}

	/**
	 * Stores the joined organizations and keeps the active one among them: a fresh copy when it
	 * is still joined, else the first joined one (removed=true), or the first when none was active.
	 */
	public static void setAppOrgs(Context ctx, List<ECOrganizationData> orgs) {
		List<ECOrganizationData> joined = orgs == null ? new ArrayList<>() : orgs;
		prefs(ctx).edit().putString(JOINED, ECUtils.storeGson.toJson(joined)).commit();
		ECOrganizationData active = getActiveOrg(ctx);
		ECOrganizationData first = joined.isEmpty() ? null : joined.get(0);
		// contains and indexOf rely on ECOrganizationData's equals; the joined copy is what gets
		// stored, so its fields replace the stored ones.
		if (active != null && joined.contains(active)) {
			storeActive(ctx, joined.get(joined.indexOf(active)));
		} else if (active != null || first != null) {
			storeActive(ctx, first);
			EventBus.getDefault().post(new ECOrganizationChangedEvent(first, active, active != null));
		}
	}

	public static void setAvailableAppOrgs(Context ctx, List<ECOrganizationData> orgs) {
		prefs(ctx).edit().putString(AVAILABLE, ECUtils.storeGson.toJson(orgs)).commit();
	}

	private static void storeActive(Context ctx, ECOrganizationData org) {
		SharedPreferences.Editor editor = prefs(ctx).edit();
		if (org == null) {
			editor.remove(ACTIVE);
		} else {
			editor.putString(ACTIVE, ECUtils.storeGson.toJson(org));
		}
		editor.commit();
	}

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
