package com.dorrono.ecsdk.utils;

import android.location.Address;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/** Gson for the server (exposed fields only) and for local storage (every field). */
public class ECUtils {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final Gson apiGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat(DATE_FORMAT).create();
	/** android.location.Address holds framework internals, so it is stored as the server sees it. */
	public static final Gson storeGson = new GsonBuilder().setDateFormat(DATE_FORMAT)
			.registerTypeAdapter(Address.class, apiGson.getAdapter(Address.class)).create();

	public static Object getFromJSON(JsonElement json, Class<?> type) {
		return apiGson.fromJson(json, type);
	}
}
