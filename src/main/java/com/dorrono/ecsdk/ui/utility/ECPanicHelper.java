/*
 * Builds a single panic event for the active organization, filed under id 0 when none is active.
 * It attaches the freshest last-known fix among the enabled location providers. The event then
 * goes, with the stored client credentials, to ECSDK.sendEvents, whose result reaches the caller's
 * listener. Unlike the report form, this path writes nothing to the local database.
 */
package com.dorrono.ecsdk.ui.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.model.ECUIClientData;
import com.dorrono.ecsdk.utils.ECLog;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;

import java.util.Collections;
import java.util.List;

/**
 * Sends one panic event for the active organization with the last known location, straight to
 * the server.
 */
public class ECPanicHelper {
	public static void sendPanic(Context ctx, ECAPIListener<List<ECEventBaseData>> listener) {
		ECOrganizationData org = ECOrganizationHelper.getActiveOrg(ctx);
		ECEventBaseData panic = new ECEventBaseData();
		panic.type = "panic";
		panic.message = "panic";
		panic.organizationId = org == null ? 0 : org.id;
		panic.location = new ECGPSData(lastLocation(ctx));
		ECSDK.sendEvents(ctx, listener, new ECUIClientData(ctx), Collections.singletonList(panic));
	}

	/**
	 * Returns null when no enabled provider has a fix; a missing location permission raises a
	 * SecurityException, which is logged and also leaves null.
	 */
	private static Location lastLocation(Context ctx) {
		LocationManager manager = ctx.getSystemService(LocationManager.class);
		Location newest = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Keeps the fix with the largest timestamp; for example, a fix at time 5000
				// replaces one at 3000.
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			ECLog.logException(e);
		}
		return newest;
	}
}
