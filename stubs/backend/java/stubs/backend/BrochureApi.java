/*
 * Backend stand-in (not the real service): the brochure REST API under /api/ (sectors, merchants, words,
 * brochures, brochures/{id}, shops), envelope {"result": [...]}, always HTTP 200. Data files: sectors, merchants,
 * brochures, shops, words. A brochure's shops are its merchant's. Internal brochure keys: "score" (sort=top),
 * "wordsPages" as [{wordId, page}]; they are not sent as stored.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class BrochureApi {
	private static final String[] BROCHURE_KEYS = {"id", "name", "primaryMerchant", "active", "validFrom",
			"validUntil", "visibleFrom", "visibleUntil", "pageCount", "link", "imagePrefix", "imageSizes"};

	private final JsonArray sectors;
	private final JsonArray merchants;
	private final JsonArray brochures;
	private final JsonArray shops;
	private final JsonArray words;

	BrochureApi(BackendServer server) throws IOException {
		sectors = server.array("sectors");
		merchants = server.array("merchants");
		brochures = server.array("brochures");
		shops = server.array("shops");
		words = server.array("words");
	}

	JsonElement handle(BackendServer.Call call) {
		List<String> seg = call.segments("/api/");
		String what = seg.isEmpty() ? "" : seg.get(0);
		JsonArray result;
		if ("sectors".equals(what)) {
			result = sectors.deepCopy();
		} else if ("merchants".equals(what)) {
			result = limit(merchants.deepCopy(), call);
		} else if ("words".equals(what)) {
			result = words(call);
		} else if ("brochures".equals(what) && seg.size() > 1) {
			result = brochure(seg.get(1), call);
		} else if ("brochures".equals(what)) {
			result = brochures(call);
		} else if ("shops".equals(what)) {
			result = shops(call);
		} else {
			return null;
		}
		JsonObject out = new JsonObject();
		out.add("result", result);
		return out;
	}

	// ---- words: name prefix (of the name or of one of its words), at least 2 characters

	private JsonArray words(BackendServer.Call call) {
		JsonArray out = new JsonArray();
		String name = call.param("name");
		if (name == null || name.trim().length() < 2) {
			return out;
		}
		String term = name.trim().toLowerCase(Locale.ROOT);
		for (JsonElement e : words) {
			String word = e.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT);
			if (word.startsWith(term) || word.contains(" " + term) || word.contains("-" + term)) {
				out.add(e.deepCopy());
			}
		}
		return out;
	}

	// ---- brochures (E4-E6) and one brochure (E7)

	private JsonArray brochures(BackendServer.Call call) {
		List<JsonObject> found = new ArrayList<>();
		List<String> sectorIds = call.params("sectorId");
		String merchantId = call.param("primaryMerchantId");
		JsonObject word = call.param("wordId") == null ? null : find(words, "id", call.param("wordId"));
		if (call.param("wordId") != null && word == null) {
			return new JsonArray();
		}
		for (JsonElement e : brochures) {
			JsonObject b = e.getAsJsonObject();
			JsonObject merchant = find(merchants, "id", str(b, "primaryMerchant"));
			if (!shown(b, call.flag("visible"), call.flag("valid"))
					|| !sectorIds.isEmpty() && (merchant == null || !sectorIds.contains(str(merchant, "primarySector")))
					|| merchantId != null && !merchantId.equals(str(b, "primaryMerchant"))
					|| word != null && !hasWord(b, merchant, word)) {
				continue;
			}
			found.add(out(b, call, word));
		}
		String sort = String.valueOf(call.param("sort"));
		Comparator<JsonObject> order = null;
		boolean desc = "desc".equalsIgnoreCase(call.param("sortDir"));
		if ("recent".equals(sort)) {
			order = Comparator.comparingLong(b -> b.get("visibleFrom").getAsLong());
			desc = !"asc".equalsIgnoreCase(call.param("sortDir"));
		} else if ("nearest".equals(sort)) {
			order = Comparator.comparingDouble(b -> b.get("nearestOffice").getAsDouble());
		} else if ("top".equals(sort)) {
			order = Comparator.comparingDouble(b -> score(b));
			desc = !"asc".equalsIgnoreCase(call.param("sortDir"));
		}
		if (order != null) {
			found.sort(desc ? order.reversed() : order);
		}
		JsonArray result = new JsonArray();
		for (JsonObject b : found) {
			result.add(b);
		}
		return limit(result, call);
	}

	private JsonArray brochure(String id, BackendServer.Call call) {
		JsonArray result = new JsonArray();
		JsonObject b = find(brochures, "id", id);
		if (b != null) {
			result.add(out(b, call, null));
		}
		return result;
	}

	private double score(JsonObject out) {
		JsonObject b = find(brochures, "id", str(out, "id"));
		return b != null && b.has("score") ? b.get("score").getAsDouble() : 0;
	}

	private boolean shown(JsonObject b, boolean visible, boolean valid) {
		long now = BackendServer.now();
		if (visible && !(bool(b, "active") && b.get("visibleFrom").getAsLong() <= now
				&& now <= b.get("visibleUntil").getAsLong())) {
			return false;
		}
		return !valid || now <= b.get("validUntil").getAsLong();
	}

	/** A merchant word (type 4) names the merchant by slug; other words are found on the brochure's pages. */
	private boolean hasWord(JsonObject b, JsonObject merchant, JsonObject word) {
		if (word.get("type").getAsInt() == 4) {
			return merchant != null && str(merchant, "slug").equals(str(word, "slug"));
		}
		return !pagesOf(b, str(word, "id")).isEmpty();
	}

	private List<Integer> pagesOf(JsonObject b, String wordId) {
		List<Integer> pages = new ArrayList<>();
		if (b.has("wordsPages")) {
			for (JsonElement e : b.getAsJsonArray("wordsPages")) {
				if (wordId == null || wordId.equals(str(e.getAsJsonObject(), "wordId"))) {
					pages.add(e.getAsJsonObject().get("page").getAsInt());
				}
			}
		}
		return pages;
	}

	private JsonObject out(JsonObject b, BackendServer.Call call, JsonObject word) {
		JsonObject o = new JsonObject();
		for (String key : BROCHURE_KEYS) {
			if (b.has(key)) {
				o.add(key, b.get(key).deepCopy());
			}
		}
		List<JsonObject> own = shopsOut(shopsOf(b), call);
		o.addProperty("nearestOffice", own.isEmpty() || lat(call) == null ? 0 : own.get(0).get("distance").getAsDouble());
		if (call.flag("products")) {
			o.add("products", b.has("products") ? b.get("products").deepCopy() : new JsonArray());
		}
		if (call.flag("shops")) {
			JsonArray list = new JsonArray();
			own.forEach(list::add);
			o.add("shops", list);
		}
		if (call.flag("words")) {
			JsonArray list = new JsonArray();
			List<Integer> pages = word == null || word.get("type").getAsInt() == 4 ? new ArrayList<>()
					: pagesOf(b, str(word, "id"));
			for (int page : pages) {
				JsonObject p = new JsonObject();
				p.addProperty("page", page);
				list.add(p);
			}
			o.add("wordsPages", list);
		}
		return o;
	}

	private List<JsonObject> shopsOf(JsonObject b) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : shops) {
			JsonObject s = e.getAsJsonObject();
			if (str(s, "merchantId").equals(str(b, "primaryMerchant"))) {
				list.add(s);
			}
		}
		return list;
	}

	// ---- shops (E8): radius in km, merchant, sectors; nearest first

	private JsonArray shops(BackendServer.Call call) {
		List<JsonObject> list = new ArrayList<>();
		String merchantId = call.param("merchantId");
		List<String> sectorIds = call.params("sectorId");
		for (JsonElement e : shops) {
			JsonObject s = e.getAsJsonObject();
			JsonObject merchant = find(merchants, "id", str(s, "merchantId"));
			if ((merchantId == null || merchantId.equals(str(s, "merchantId")))
					&& (sectorIds.isEmpty() || merchant != null && sectorIds.contains(str(merchant, "primarySector")))) {
				list.add(s);
			}
		}
		JsonArray result = new JsonArray();
		String radius = call.param("radius");
		for (JsonObject s : shopsOut(list, call)) {
			if (radius == null || lat(call) == null || s.get("distance").getAsDouble() <= Double.parseDouble(radius)) {
				result.add(s);
			}
		}
		return limit(result, call);
	}

	/** Copies with "distance" (km from latitude/longitude) and "validBrochures", nearest first. */
	private List<JsonObject> shopsOut(List<JsonObject> list, BackendServer.Call call) {
		List<JsonObject> out = new ArrayList<>();
		Double lat = lat(call);
		for (JsonObject s : list) {
			JsonObject o = s.deepCopy();
			o.addProperty("distance", lat == null ? 0 : km(lat, Double.parseDouble(call.param("longitude")),
					s.get("latitude").getAsDouble(), s.get("longitude").getAsDouble()));
			int valid = 0;
			for (JsonElement e : brochures) {
				JsonObject b = e.getAsJsonObject();
				if (shown(b, true, true) && str(s, "merchantId").equals(str(b, "primaryMerchant"))) {
					valid++;
				}
			}
			o.addProperty("validBrochures", valid);
			out.add(o);
		}
		out.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
		return out;
	}

	private static Double lat(BackendServer.Call call) {
		return call.param("latitude") == null || call.param("longitude") == null ? null
				: Double.valueOf(call.param("latitude"));
	}

	/** Great-circle distance in km (haversine). */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JsonArray limit(JsonArray list, BackendServer.Call call) {
		String limit = call.param("limit");
		if (limit == null) {
			return list;
		}
		JsonArray out = new JsonArray();
		for (int i = 0; i < list.size() && i < Long.parseLong(limit); i++) {
			out.add(list.get(i));
		}
		return out;
	}

	static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list) {
			if (e.isJsonObject() && value != null && value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static String str(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? null : v.getAsString();
	}

	static boolean bool(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v != null && !v.isJsonNull() && v.getAsBoolean();
	}
}
