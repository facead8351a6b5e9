/*
 * Answers the app's HTTP calls on localhost port 8765 through one synchronized handler. POST
 * /devices stores the posted JSON under a new random token, and any other call whose Authorization
 * header is not a known token gets 401. Organizations are reread from orgsFile on each GET, posted
 * events get rising ids and a received time that GET /events?after=N filters on, and uploaded
 * media bytes are served back at /media/uuid.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the organization's server, on this machine at the app's api_url. Devices get a
 * token; every other call needs a known token in Authorization. Organizations are read from a
 * JSON data file at each request; events and media are kept in memory.
 */
public class StandInServer {
	public static final int PORT = 8765;
	public final Map<String, JsonObject> devices = new HashMap<>();
	public final List<JsonObject> events = new ArrayList<>();
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, byte[]> media = new HashMap<>();
	private final HttpServer server;
	private final Path orgsFile;
	private long nextId = 1;

	public StandInServer(Path orgsFile) throws IOException {
		this.orgsFile = orgsFile;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (method.equals("POST") && path.equals("/devices")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			devices.put(token, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
			JsonObject answer = new JsonObject();
			answer.addProperty("token", token);
			json(exchange, answer);
		} else if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "unknown token".getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.equals("/organizations")) {
			json(exchange, JsonParser.parseString(Files.readString(orgsFile)));
		} else if (method.equals("POST") && path.equals("/events")) {
			JsonArray stored = new JsonArray();
			long now = System.currentTimeMillis();
			for (JsonElement element : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
				JsonObject event = element.getAsJsonObject();
				event.addProperty("id", nextId++);
				event.addProperty("received", now);
				events.add(event);
				stored.add(event);
			}
			json(exchange, stored);
		} else if (method.equals("GET") && path.equals("/events")) {
			long after = Long.parseLong(query.getOrDefault("after", "0"));
			JsonArray found = new JsonArray();
			for (JsonObject event : events) {
				if (event.get("received").getAsLong() > after) {
					found.add(event);
				}
			}
			json(exchange, found);
		} else if (method.equals("POST") && path.equals("/media")) {
			String uuid = query.get("uuid");
			media.put(uuid, body);
			JsonObject answer = new JsonObject();
			answer.addProperty("uuid", uuid);
			answer.addProperty("eventUuid", query.get("eventUuid"));
			answer.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + uuid);
			json(exchange, answer);
		} else if (method.equals("GET") && path.startsWith("/media/") && media.containsKey(path.substring(7))) {
			reply(exchange, 200, media.get(path.substring(7)));
		} else {
			reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void json(HttpExchange exchange, JsonElement json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
