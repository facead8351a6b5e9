/*
 * Sends requests to paths under the api_url string resource and hands the parsed result or an
 * ECError to an ECAPIListener. Each public method picks the HTTP method, the path, an optional
 * body and a parser. call moves the work onto one shared background thread, request performs the
 * exchange and chooses success or error, and answer posts every callback to the main looper. Since
 * the executor has a single thread, requests run one at a time in the order they were submitted.
 * uploadMedia reads the file inside that same task and then calls request directly, so the upload
 * is queued only once.
 */
package com.dorrono.ecsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Server calls at the api_url setting. Each runs on a background thread and answers on the main
 * looper; an HTTP status of 300 or more, or no connection, ends in onAPIError.
 */
public class ECSDK {
	/**
	 * A single worker thread means a slow upload delays every request queued after it.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void registerDevice(Context ctx, ECAPIListener<ECClientData> listener, ECClientData client) {
		// No client is passed, so no Authorization header goes out; registration is the call that
		// obtains the token.
		call(ctx, listener, null, "POST", "devices", ECUtils.apiGson.toJson(client).getBytes(StandardCharsets.UTF_8),
				body -> (ECClientData) ECUtils.getFromJSON(JsonParser.parseString(body), ECClientData.class));
	}

	public static void listOrganizations(Context ctx, ECAPIListener<Map<String, List<ECOrganizationData>>> listener, ECClientData client, Boolean rejected) {
		// The Boolean is concatenated as it is, so a null argument yields "rejected=null".
		call(ctx, listener, client, "GET", "organizations?rejected=" + rejected, null, body -> {
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			Map<String, List<ECOrganizationData>> result = new HashMap<>();
			// Only these two keys are read. A key missing from the reply leaves no map entry, so
			// the caller gets null for it, not an empty list.
			for (String key : new String[]{"orgs", "joined"}) {
				if (json.has(key)) {
					List<ECOrganizationData> orgs = new ArrayList<>();
					for (JsonElement org : json.getAsJsonArray(key)) {
						orgs.add((ECOrganizationData) ECUtils.getFromJSON(org, ECOrganizationData.class));
					}
					result.put(key, orgs);
				}
			}
			return result;
		});
	}

	public static void sendEvents(Context ctx, ECAPIListener<List<ECEventBaseData>> listener, ECClientData client, List<ECEventBaseData> events) {
		call(ctx, listener, client, "POST", "events", ECUtils.apiGson.toJson(events).getBytes(StandardCharsets.UTF_8), ECSDK::parseEvents);
	}

	public static void listEvents(Context ctx, ECAPIListener<List<ECEventBaseData>> listener, ECClientData client, Date after) {
		// getTime() runs on the caller's thread, so a null date throws there before anything is
		// queued; for example, the epoch gives "events?after=0".
		call(ctx, listener, client, "GET", "events?after=" + after.getTime(), null, ECSDK::parseEvents);
	}

	public static void uploadMedia(Context ctx, ECAPIListener<ECMediaData> listener, ECClientData client, ECMediaData media) {
		// Only the application context goes to the background task, so no Activity is held while
		// it waits.
		Context app = ctx.getApplicationContext();
		executor.execute(() -> {
			byte[] bytes;
			try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(media.uri))) {
				bytes = readAll(in);
			} catch (IOException | RuntimeException e) {
				answer(() -> listener.onAPIError(new ECError("Cannot read " + media.uri + ": " + e.getMessage())));
				return;
			}
			// The body carries only the raw file bytes, so the media item and its event are named
			// in the query string.
			String path = "media?uuid=" + media.uuid + "&eventUuid=" + media.eventUuid;
			request(app, listener, client, "POST", path, bytes, body -> {
				ECMediaData answered = (ECMediaData) ECUtils.getFromJSON(JsonParser.parseString(body), ECMediaData.class);
				// Only url is taken from the reply. The caller's own media object gets the url and
				// status 1 (sent) and is the one returned.
				media.url = answered.url;
				media.sendingStatus = 1;
				return media;
			});
		});
	}

	/**
	 * Expects a JSON array. Each event is marked 1 (sent) because the server returned it. A
	 * non-array body throws, and request turns that into onAPIError.
	 */
	private static List<ECEventBaseData> parseEvents(String body) {
		List<ECEventBaseData> events = new ArrayList<>();
		for (JsonElement json : JsonParser.parseString(body).getAsJsonArray()) {
			ECEventBaseData event = (ECEventBaseData) ECUtils.getFromJSON(json, ECEventBaseData.class);
			event.sendingStatus = 1;
			events.add(event);
		}
		return events;
	}

	private static <T> void call(Context ctx, ECAPIListener<T> listener, ECClientData client, String method, String path, byte[] body, Function<String, T> parser) {
		Context app = ctx.getApplicationContext();
		executor.execute(() -> request(app, listener, client, method, path, body, parser));
	}

	private static <T> void request(Context ctx, ECAPIListener<T> listener, ECClientData client, String method, String path, byte[] body, Function<String, T> parser) {
		try {
			// The path is appended as it is, for example api_url followed by "events?after=0".
			HttpURLConnection connection = (HttpURLConnection) new URL(ctx.getString(R.string.api_url) + path).openConnection();
			connection.setRequestMethod(method);
			// Connecting may take up to 10 s, and each read may wait up to 30 s.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			// The token is sent as the whole header value, with no scheme prefix.
			if (client != null && client.token != null) {
				connection.setRequestProperty("Authorization", client.token);
			}
			if (body != null) {
				// doOutput has to be set before getOutputStream, otherwise HttpURLConnection
				// refuses to write a body.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			// For a status of 300 or more, getInputStream would throw. The error stream may be
			// null when there is no body, and the next line then uses an empty string.
			InputStream in = status >= 300 ? connection.getErrorStream() : connection.getInputStream();
			String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			// For example, a 404 reply with body "not found" becomes ECError("HTTP 404 not found",
			// 404).
			if (status >= 300) {
				answer(() -> listener.onAPIError(new ECError("HTTP " + status + " " + text, status)));
				return;
			}
			// The parser runs on the background thread; any exception it throws is caught below
			// and reported with code 0.
			T result = parser.apply(text);
			answer(() -> listener.onAPICompleted(result));
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			answer(() -> listener.onAPIError(new ECError(String.valueOf(e.getMessage()))));
		}
	}

	private static void answer(Runnable runnable) {
		// Posting to the main looper lets listeners touch views, and callbacks arrive in the order
		// they were posted.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The loop stops at -1 (end of stream). With an 8192-byte buffer, read never returns 0
		// before the end.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
