/*
 * Backend stand-in (not the real service): a small HTTP server on 127.0.0.1 for the app's brochure API (/api/,
 * BrochureApi), coupon API (/couponing/, CouponApi), place search (/places/), brochure tracking (/tracking) and
 * placeholder images (/img/...). Data: the JSON files of a data folder, read at start ("{host}" in them becomes
 * this server's address, a key "xxxDays" becomes "xxx" = now + that many days in epoch ms); changes made through
 * the API live in memory for the run.
 * Start: java stubs.backend.BackendServer --port 18089 --data stubs/backend/data
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {
	static final Gson GSON = new GsonBuilder().serializeNulls().create();
	static final long DAY = 24L * 60 * 60 * 1000;

	private final HttpServer http;
	private final Path dataDir;
	final String host;
	final long startTime = now();
	private final BrochureApi brochureApi;
	private final CouponApi couponApi;
	private final JsonArray places;
	private final JsonArray brochureTracking = new JsonArray();

	private BackendServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		this.host = "http://127.0.0.1:" + port;
		brochureApi = new BrochureApi(this);
		couponApi = new CouponApi(this);
		places = array("places");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		}));
	}

	public static BackendServer start(int port, Path dataDir) throws IOException {
		BackendServer server = new BackendServer(port, dataDir);
		server.http.start();
		return server;
	}

	/** The machine's time (in tests System.currentTimeMillis() is Robolectric's paused clock, which may lag). */
	public static long now() {
		return java.time.Instant.now().toEpochMilli();
	}

	public static void main(String[] args) throws IOException {
		int port = 18089;
		Path data = Paths.get("stubs/backend/data");
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			} else if ("--data".equals(args[i])) {
				data = Paths.get(args[i + 1]);
			}
		}
		start(port, data);
		System.out.println("backend stand-in on http://127.0.0.1:" + port + "/ with data " + data);
	}

	// ---- data

	/** Reads data file NAME.json (an array; missing file = empty). */
	JsonArray array(String name) throws IOException {
		JsonElement e = read(name);
		return e == null ? new JsonArray() : e.getAsJsonArray();
	}

	JsonElement read(String name) throws IOException {
		Path file = dataDir.resolve(name + ".json");
		if (!Files.exists(file)) {
			return null;
		}
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{host}", host);
		return relativeDates(JsonParser.parseString(text));
	}

	private JsonElement relativeDates(JsonElement e) {
		if (e.isJsonArray()) {
			for (JsonElement item : e.getAsJsonArray()) {
				relativeDates(item);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (String key : new ArrayList<>(o.keySet())) {
				JsonElement v = o.get(key);
				if (key.endsWith("Days") && v.isJsonPrimitive()) {
					o.remove(key);
					o.addProperty(key.substring(0, key.length() - 4), startTime + Math.round(v.getAsDouble() * DAY));
				} else {
					relativeDates(v);
				}
			}
		}
		return e;
	}

	// ---- HTTP

	/** One request: path segments below the prefix, query and body parameters (form, multipart or JSON), the uploaded file. */
	static class Call {
		final String method;
		final String path;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		byte[] body = new byte[0];
		byte[] file;

		Call(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			parseForm(ex.getRequestURI().getRawQuery());
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String text = new String(body, StandardCharsets.UTF_8).trim();
			if (text.startsWith("--") && text.contains("Content-Disposition")) {
				parseMultipart();
			} else if (text.startsWith("{")) {
				JsonObject o = JsonParser.parseString(text).getAsJsonObject();
				for (String key : o.keySet()) {
					JsonElement v = o.get(key);
					add(key, v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
			} else {
				parseForm(text);
			}
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				add(decode(key), decode(value));
			}
		}

		/** Multipart body: the boundary is its first line; parts with a file name or an image type are the file. */
		private void parseMultipart() {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = all.substring(0, all.indexOf('\r') > 0 ? all.indexOf('\r') : all.indexOf('\n')).trim();
			for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0) {
					continue;
				}
				String head = part.substring(0, split);
				String content = part.substring(split + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				String name = m.find() ? m.group(1) : "";
				if (head.contains("filename=") || head.toLowerCase(Locale.ROOT).contains("content-type: image")) {
					file = content.getBytes(StandardCharsets.ISO_8859_1);
				} else {
					add(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}

		private void add(String key, String value) {
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}

		String param(String key) {
			List<String> values = params.get(key);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** The parameters as a JSON record (the first value of each). */
		JsonObject record() {
			JsonObject record = new JsonObject();
			for (String key : params.keySet()) {
				record.addProperty(key, param(key));
			}
			return record;
		}

		List<String> params(String key) {
			List<String> values = params.get(key);
			return values == null ? new ArrayList<>() : values;
		}

		boolean flag(String key) {
			return "true".equalsIgnoreCase(param(key));
		}

		/** Path segments after PREFIX (decoded; a trailing slash gives no empty segment). */
		List<String> segments(String prefix) {
			List<String> out = new ArrayList<>();
			for (String s : path.substring(prefix.length()).split("/")) {
				if (!s.isEmpty()) {
					out.add(decode(s));
				}
			}
			return out;
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Call call = new Call(ex);
			String path = call.path;
			if (path.startsWith("/api/")) {
				json(ex, brochureApi.handle(call));
			} else if (path.startsWith("/couponing/")) {
				json(ex, couponApi.handle(call));
			} else if (path.startsWith("/places/")) {
				json(ex, places(call));
			} else if (path.startsWith("/tracking")) {
				json(ex, tracking(call));
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path));
			} else if (path.endsWith(".html") && Files.isRegularFile(page(path))) {
				send(ex, 200, "text/html; charset=UTF-8", Files.readAllBytes(page(path)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The web pages the app links to (imprint, FAQ, terms): pages/NAME.html of the data folder. */
	private Path page(String path) {
		return dataDir.resolve("pages").resolve(Paths.get(path).getFileName().toString());
	}

	private static void json(HttpExchange ex, JsonElement body) throws IOException {
		if (body == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- places (Google Places details/autocomplete forms)

	private JsonElement places(Call call) {
		JsonObject out = new JsonObject();
		if (call.path.startsWith("/places/autocomplete/")) {
			// Matching is a plain case-insensitive substring test on "name, address" and no key
			// parameter is checked, unlike Google Places Autocomplete, which ranks predictions by
			// relevance and answers REQUEST_DENIED without a valid key.
			String input = String.valueOf(call.param("input")).trim().toLowerCase(Locale.ROOT);
			String components = call.param("components");
			String country = components != null && components.startsWith("country:")
					? components.substring(8).toLowerCase(Locale.ROOT) : null;
			JsonArray predictions = new JsonArray();
			for (JsonElement e : places) {
				JsonObject p = e.getAsJsonObject();
				String name = p.get("name").getAsString();
				String address = p.get("formatted_address").getAsString();
				String description = address.startsWith(name) ? address : name + ", " + address;
				boolean countryOk = country == null || !p.has("country")
						|| country.equals(p.get("country").getAsString().toLowerCase(Locale.ROOT));
				if (!input.isEmpty() && countryOk && description.toLowerCase(Locale.ROOT).contains(input)) {
					JsonObject prediction = new JsonObject();
					prediction.addProperty("description", description);
					prediction.addProperty("reference", p.get("reference").getAsString());
					predictions.add(prediction);
				}
			}
			out.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
			out.add("predictions", predictions);
			return out;
		}
		// Details return only name, formatted_address and geometry.location, a subset of what
		// Google Places Details returns for a place.
		String reference = call.param("reference");
		for (JsonElement e : places) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("reference").getAsString().equals(reference)) {
				JsonObject location = new JsonObject();
				location.add("lat", p.get("lat"));
				location.add("lng", p.get("lng"));
				JsonObject geometry = new JsonObject();
				geometry.add("location", location);
				JsonObject result = new JsonObject();
				result.add("name", p.get("name"));
				result.add("formatted_address", p.get("formatted_address"));
				result.add("geometry", geometry);
				out.addProperty("status", "OK");
				out.add("result", result);
				return out;
			}
		}
		out.addProperty("status", "NOT_FOUND");
		return out;
	}

	// ---- brochure tracking: POST keeps the record, GET lists what was kept

	private synchronized JsonElement tracking(Call call) {
		JsonObject out = new JsonObject();
		if ("GET".equals(call.method)) {
			out.add("result", brochureTracking.deepCopy());
			return out;
		}
		brochureTracking.add(call.record());
		out.addProperty("total", 1);
		out.addProperty("statusCode", 200);
		out.addProperty("type", "tracking");
		out.add("error", null);
		out.addProperty("result", "tracked");
		return out;
	}

	// ---- placeholder images: a small PNG in one solid colour chosen by the path

	static byte[] png(String path) throws IOException {
		int w = 48;
		int h = 64;
		int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			int row = y * (1 + w * 3);
			for (int x = 0; x < w; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
