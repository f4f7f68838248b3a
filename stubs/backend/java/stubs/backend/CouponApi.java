/*
 * Backend stand-in (not the real service): the coupon API under /couponing/. Every answer is HTTP 200 with the
 * envelope {total, statusCode, type, error, result}; app codes: 402 unconfirmed, 403 refused, 802 mail known,
 * 804 no mail for "remind later". The login token is the last path segment. Bodies: form-encoded whatever the
 * Content-Type says, or multipart (the receipt upload). Data files: users, coupons, codes, transactions, balances
 * (records carry their owner as "user", a code its "coupon"), config.
 * Users keep "passwordMd5" (hex of MD5 of the password, what the app sends), "confirmed" and "socialTokens".
 * Besides the app's endpoints: GET /couponing/auth/confirm?email=... (the link of the confirmation mail),
 * GET /couponing/coupons/track/ lists the kept branding tracks.
 */
package stubs.backend;

import static stubs.backend.BrochureApi.bool;
import static stubs.backend.BrochureApi.find;
import static stubs.backend.BrochureApi.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class CouponApi {
	private static final List<String> USER_INTERNAL = Arrays.asList("passwordMd5", "confirmed", "socialTokens");
	private static final double INVITATION_BONUS = 3.0;

	private final String host;
	private final JsonArray users;
	private final JsonArray coupons;
	private final JsonArray codes;
	private final JsonArray transactions;
	private final JsonArray balances;
	private final JsonObject config;
	private final JsonArray branding = new JsonArray();
	private long nextId = 1000;

	CouponApi(BackendServer server) throws IOException {
		host = server.host;
		users = server.array("users");
		coupons = server.array("coupons");
		codes = server.array("codes");
		transactions = server.array("transactions");
		balances = server.array("balances");
		JsonElement c = server.read("config");
		config = c == null ? new JsonObject() : c.getAsJsonObject();
		for (String key : new String[] {"texts", "configs"}) {
			if (!config.has(key)) {
				config.add(key, new JsonArray());
			}
		}
	}

	synchronized JsonElement handle(BackendServer.Call call) {
		List<String> seg = call.segments("/couponing/");
		String a = seg.size() > 0 ? seg.get(0) : "";
		String b = seg.size() > 1 ? seg.get(1) : "";
		String c = seg.size() > 2 ? seg.get(2) : null;
		JsonObject user = user(seg);
		boolean get = "GET".equals(call.method);
		if ("config".equals(a)) {
			return env(200, null, config.deepCopy());
		} else if ("transactions".equals(a)) {
			return env(200, null, transactionsOf(user));
		}
		switch (a + "/" + b) {
		case "coupons/list":
			return list(user);
		case "coupons/activate":
			return activate(user, c);
		case "coupons/redeem":
			return get ? redeem(user, c) : upload(user, c, call);
		case "coupons/redeemLater":
			return remindLater(user, c);
		case "coupons/track":
			return track(call, seg);
		case "auth/login":
			return login(call);
		case "auth/register":
			return register(call);
		case "auth/resend-confirm":
			return resendConfirm(call);
		case "auth/reset-password":
			return resetPassword(call);
		case "auth/confirm":
			return confirm(call);
		case "auth/user":
			if ("status".equals(c)) {
				return pushEnabled(user, call);
			} else if ("device".equals(c)) {
				return device(user, call);
			}
			return get ? getUser(user) : updateUser(user, call);
		case "auth/invite":
			return invite(user, c);
		case "balances/create":
			return createBalance(user);
		case "balances/update":
			return updateBalance(user, c, call);
		default:
			return null;
		}
	}

	/** The user whose token is the last path segment. */
	private JsonObject user(List<String> seg) {
		return seg.isEmpty() ? null : find(users, "token", seg.get(seg.size() - 1));
	}

	private static JsonObject env(int code, String error, JsonElement result) {
		JsonObject o = new JsonObject();
		o.addProperty("total", result == null ? 0 : result.isJsonArray() ? result.getAsJsonArray().size() : 1);
		o.addProperty("statusCode", code);
		o.addProperty("type", "couponing");
		o.addProperty("error", error);
		o.add("result", result == null ? JsonNull.INSTANCE : result);
		return o;
	}

	/** A refusal whose result is the message (for answers the app reads as a status or a string). */
	private static JsonObject refuse(int code, String message) {
		return env(code, message, new JsonPrimitive(message));
	}

	private JsonObject ok(String message) {
		return env(200, null, new JsonPrimitive(message));
	}

	private long id() {
		return nextId++;
	}

	// ---- coupons

	private JsonObject list(JsonObject user) {
		JsonArray list = new JsonArray();
		for (JsonElement e : coupons) {
			list.add(couponOut(e.getAsJsonObject(), user));
		}
		JsonObject result = new JsonObject();
		result.add("coupons", list);
		return env(200, null, result);
	}

	private JsonObject couponOut(JsonObject coupon, JsonObject user) {
		JsonObject o = coupon.deepCopy();
		if (user == null) {
			return o;
		}
		JsonArray own = new JsonArray();
		int redeemed = 0;
		long first = 0;
		long last = 0;
		for (JsonObject code : codesOf(user, str(coupon, "uid"))) {
			own.add(codeOut(code));
			long at = code.get("activatedAt").getAsLong();
			first = first == 0 ? at : Math.min(first, at);
			last = Math.max(last, at);
			redeemed += code.get("redeemAt").getAsLong() > 0 ? 1 : 0;
		}
		if (own.size() > 0) {
			o.add("couponCodes", own);
		}
		JsonObject userCoupon = new JsonObject();
		userCoupon.addProperty("activated", own.size());
		userCoupon.addProperty("redeemed", redeemed);
		userCoupon.addProperty("firstActivation", first);
		userCoupon.addProperty("lastActivation", last);
		o.add("userCoupon", userCoupon);
		return o;
	}

	private List<JsonObject> codesOf(JsonObject user, String couponUid) {
		List<JsonObject> list = owned(codes, user);
		list.removeIf(code -> !couponUid.equals(str(code, "coupon")));
		return list;
	}

	private JsonObject codeOut(JsonObject code) {
		JsonObject o = code.deepCopy();
		o.remove("user");
		o.remove("coupon");
		JsonObject t = find(transactions, "couponCode", str(code, "id"));
		if (t != null) {
			o.add("transaction", transactionOut(t));
		}
		return o;
	}

	/** A CouponCode: the code with its coupon as the user sees it. */
	private JsonObject fullCode(JsonObject code, JsonObject user) {
		JsonObject o = codeOut(code);
		o.add("coupon", couponOut(find(coupons, "uid", str(code, "coupon")), user));
		return o;
	}

	/** Items used of the per-user limit: a redeemed code counts its quantity, an open one counts 1. */
	private int used(JsonObject user, String couponUid) {
		int used = 0;
		for (JsonObject code : codesOf(user, couponUid)) {
			used += code.get("redeemAt").getAsLong() > 0 && code.has("redeemQuantity")
					? code.get("redeemQuantity").getAsInt() : 1;
		}
		return used;
	}

	private JsonObject activate(JsonObject user, String couponUid) {
		JsonObject coupon = find(coupons, "uid", couponUid);
		if (user == null) {
			return env(403, "login required", null);
		} else if (coupon == null) {
			return env(404, "unknown coupon", null);
		}
		long now = BackendServer.now();
		for (JsonObject code : codesOf(user, couponUid)) {
			if (code.get("redeemAt").getAsLong() == 0 && coupon.get("redeemTo").getAsLong() >= now) {
				return env(200, null, fullCode(code, user));
			}
		}
		boolean open = bool(coupon, "active") && coupon.get("visibleFrom").getAsLong() <= now
				&& now <= coupon.get("visibleTo").getAsLong() && now <= coupon.get("redeemTo").getAsLong()
				&& coupon.get("soldCounter").getAsInt() < coupon.get("amount").getAsInt()
				&& used(user, couponUid) < coupon.get("maxPerUser").getAsInt();
		// a refused activation answers an unsaved code without id, with its coupon
		JsonObject code = new JsonObject();
		code.addProperty("id", open ? "cc-" + id() : null);
		code.addProperty("activatedAt", open ? now : 0);
		code.addProperty("redeemAt", 0);
		String barcode = str(coupon, "barcode");
		code.addProperty("barcode", barcode == null || barcode.isEmpty() ? null : barcode);
		code.addProperty("valid", open);
		if (!open) {
			code.add("coupon", couponOut(coupon, user));
			return env(200, "limit reached", code);
		}
		code.addProperty("user", str(user, "uid"));
		code.addProperty("coupon", couponUid);
		codes.add(code);
		coupon.addProperty("soldCounter", coupon.get("soldCounter").getAsInt() + 1);
		return env(200, null, fullCode(code, user));
	}

	/** The record of the list with that id, if it belongs to the user. */
	private static JsonObject own(JsonArray list, String id, JsonObject user) {
		JsonObject o = find(list, "id", id);
		return user == null || o == null || !str(user, "uid").equals(str(o, "user")) ? null : o;
	}

	private JsonObject redeem(JsonObject user, String codeId) {
		JsonObject code = own(codes, codeId, user);
		if (code == null) {
			return refuse(403, "unknown code");
		} else if (code.get("redeemAt").getAsLong() > 0) {
			return refuse(403, "already redeemed");
		}
		code.addProperty("redeemAt", BackendServer.now());
		code.addProperty("redeemQuantity", 1);
		return env(200, null, fullCode(code, user));
	}

	/** Receipt upload for a cashback code: keeps the receipt and books a cashback transaction of value x quantity. */
	private JsonObject upload(JsonObject user, String codeId, BackendServer.Call call) {
		JsonObject code = own(codes, codeId, user);
		if (code == null) {
			return refuse(403, "unknown code");
		}
		JsonObject coupon = find(coupons, "uid", str(code, "coupon"));
		if (code.get("redeemAt").getAsLong() > 0 || find(transactions, "couponCode", codeId) != null) {
			return refuse(403, "receipt already submitted");
		} else if (!"cashback".equalsIgnoreCase(str(coupon, "type"))) {
			return refuse(403, "not a cashback coupon");
		}
		if (call.file == null || call.file.length == 0) {
			return refuse(400, "receipt missing");
		}
		String q = call.param("quantity");
		int quantity = Math.max(1, q == null ? 1 : Integer.parseInt(q.trim()));
		long now = BackendServer.now();
		JsonObject t = transaction(user, user, round(coupon.get("cashbackValue").getAsDouble() * quantity), "CASHBACK", now);
		t.addProperty("couponCode", codeId);
		t.addProperty("receiptUrl", host + "/img/receipts/" + codeId + ".png");
		code.addProperty("redeemAt", now);
		code.addProperty("redeemQuantity", quantity);
		return env(200, null, fullCode(code, user));
	}

	private JsonObject remindLater(JsonObject user, String codeId) {
		JsonObject code = own(codes, codeId, user);
		if (code == null) {
			return refuse(403, "unknown code");
		}
		String mail = str(user, "email");
		if (mail == null || mail.isEmpty()) {
			return refuse(804, "no mail address");
		}
		return ok("reminder sent to " + mail);
	}

	private JsonObject track(BackendServer.Call call, List<String> seg) {
		if ("GET".equals(call.method)) {
			return env(200, null, branding.deepCopy());
		}
		JsonObject record = call.record();
		if (seg.size() > 2) {
			record.addProperty("couponUid", seg.get(2));
		}
		branding.add(record);
		return ok("tracked");
	}

	// ---- auth

	private JsonObject login(BackendServer.Call call) {
		String accessToken = call.param("accessToken");
		if (accessToken != null) {
			String service = call.param("service");
			if (accessToken.isEmpty() || !"facebook".equals(service) && !"google".equals(service)) {
				return env(401, "social login failed", null);
			}
			for (JsonElement e : users) {
				JsonObject u = e.getAsJsonObject();
				if (u.has("socialTokens") && u.getAsJsonArray("socialTokens").contains(new JsonPrimitive(accessToken))) {
					return env(200, null, userOut(u));
				}
			}
			JsonObject u = newUser(null, null, true);
			JsonArray tokens = new JsonArray();
			tokens.add(accessToken);
			u.add("socialTokens", tokens);
			return env(200, null, userOut(u));
		}
		JsonObject u = byMail(call.param("uid"));
		String password = call.param("password");
		if (u == null || password == null || !password.equalsIgnoreCase(str(u, "passwordMd5"))) {
			return env(401, "wrong mail or password", null);
		} else if (!bool(u, "confirmed")) {
			return env(402, "account not confirmed", null);
		}
		return env(200, null, userOut(u));
	}

	private JsonObject newUser(String mail, String passwordMd5, boolean confirmed) {
		long n = id();
		JsonObject u = new JsonObject();
		u.addProperty("uid", "user-" + n);
		u.addProperty("token", "token-" + n);
		u.addProperty("email", mail);
		u.addProperty("passwordMd5", passwordMd5);
		u.addProperty("confirmed", confirmed);
		u.addProperty("createdAt", BackendServer.now());
		u.addProperty("pushEnabled", true);
		u.addProperty("invitationCode", "INV" + n);
		u.addProperty("invitationAt", 0);
		users.add(u);
		return u;
	}

	private JsonObject byMail(String mail) {
		for (JsonElement e : users) {
			String m = str(e.getAsJsonObject(), "email");
			if (mail != null && m != null && m.equalsIgnoreCase(mail.trim())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject register(BackendServer.Call call) {
		String mail = call.param("email");
		String password = call.param("password");
		if (mail == null || !mail.contains("@") || password == null || password.isEmpty()) {
			return refuse(400, "mail and password required");
		} else if (byMail(mail) != null) {
			return refuse(802, "user exists");
		}
		newUser(mail.trim(), password.toLowerCase(Locale.ROOT), false);
		return ok("confirmation mail sent to " + mail.trim());
	}

	private JsonObject resendConfirm(BackendServer.Call call) {
		String mail = call.param("email");
		JsonObject u = byMail(mail);
		if (mail == null || mail.trim().isEmpty()) {
			return refuse(402, "mail missing");
		} else if (u == null || bool(u, "confirmed")) {
			return refuse(403, u == null ? "unknown mail" : "already confirmed");
		}
		return ok("confirmation mail sent to " + str(u, "email"));
	}

	private JsonObject confirm(BackendServer.Call call) {
		JsonObject u = byMail(call.param("email"));
		if (u == null) {
			return refuse(403, "unknown mail");
		}
		u.addProperty("confirmed", true);
		return ok("confirmed");
	}

	private JsonObject resetPassword(BackendServer.Call call) {
		JsonObject u = byMail(call.param("email"));
		return u == null ? refuse(403, "unknown mail") : ok("reset mail sent to " + str(u, "email"));
	}

	// ---- user

	private JsonObject userOut(JsonObject u) {
		JsonObject o = u.deepCopy();
		USER_INTERNAL.forEach(o::remove);
		if (!o.has("invitationCode") || o.get("invitationCode").isJsonNull()) {
			o.addProperty("invitationCode", "");
		}
		boolean inviteable = !o.has("invitationAt") || o.get("invitationAt").getAsLong() <= 0;
		o.addProperty("inviteable", inviteable);
		JsonObject sums = transactionsOf(u);
		for (String key : sums.keySet()) {
			o.add(key, sums.get(key));
		}
		return o;
	}

	private JsonObject getUser(JsonObject user) {
		return user == null ? env(403, "unknown token", null) : env(200, null, userOut(user));
	}

	private JsonObject updateUser(JsonObject user, BackendServer.Call call) {
		if (user == null) {
			return refuse(403, "unknown token");
		}
		for (String key : new String[] {"name", "prename", "zipcode", "city", "sex"}) {
			if (call.param(key) != null) {
				user.addProperty(key, call.param(key));
			}
		}
		String mail = call.param("email");
		if (mail != null && !mail.trim().isEmpty()) {
			JsonObject other = byMail(mail);
			if (other != null && other != user) {
				return refuse(802, "mail in use");
			}
			user.addProperty("email", mail.trim());
		}
		String age = call.param("age");
		if (age != null) {
			try {
				user.addProperty("age", age.isEmpty() ? null : new SimpleDateFormat("dd.MM.yyyy").parse(age).getTime());
			} catch (ParseException e) {
				return refuse(400, "age must be dd.MM.yyyy");
			}
		}
		return ok("saved");
	}

	private JsonObject pushEnabled(JsonObject user, BackendServer.Call call) {
		String value = call.param("pushEnabled");
		if (user == null || value == null) {
			return refuse(403, user == null ? "unknown token" : "no setting");
		}
		user.addProperty("pushEnabled", "true".equalsIgnoreCase(value));
		return ok("saved");
	}

	private JsonObject device(JsonObject user, BackendServer.Call call) {
		String device = call.param("deviceId");
		if (user == null || device == null) {
			return refuse(403, user == null ? "unknown token" : "no device id");
		}
		user.addProperty("deviceId", device);
		return ok("saved");
	}

	/** Redeems another user's code (auth/invite/{code}/{t}): both get an INVITATION bonus whose originator is the invitee. */
	private JsonObject invite(JsonObject user, String code) {
		JsonObject inviter = null;
		for (JsonElement e : users) {
			String c = str(e.getAsJsonObject(), "invitationCode");
			if (code != null && c != null && c.equalsIgnoreCase(code.trim())) {
				inviter = e.getAsJsonObject();
			}
		}
		if (user == null) {
			return refuse(403, "unknown token");
		} else if (inviter == null || inviter == user) {
			return refuse(404, "unknown code");
		} else if (user.has("invitationAt") && user.get("invitationAt").getAsLong() > 0) {
			return refuse(403, "already invited");
		}
		long now = BackendServer.now();
		user.addProperty("invitationAt", now);
		for (JsonObject u : new JsonObject[] {user, inviter}) {
			JsonObject t = transaction(u, user, INVITATION_BONUS, "INVITATION", now);
			t.addProperty("verified", true);
			t.addProperty("verifiedAt", now);
		}
		return ok("invitation redeemed");
	}

	/** Books an open, not yet verified transaction of the owner, created by and originating from the given user. */
	private JsonObject transaction(JsonObject owner, JsonObject by, double value, String type, long now) {
		JsonObject t = new JsonObject();
		t.addProperty("id", id());
		t.addProperty("user", str(owner, "uid"));
		t.addProperty("value", value);
		t.addProperty("verified", false);
		t.addProperty("rejected", false);
		t.addProperty("balance", 0);
		t.addProperty("createdAt", now);
		t.addProperty("createdBy", str(by, "uid"));
		t.addProperty("transactiontype", type);
		t.addProperty("originator", str(by, "uid"));
		transactions.add(t);
		return t;
	}

	// ---- balances and transactions

	private static JsonObject transactionOut(JsonObject t) {
		JsonObject o = t.deepCopy();
		o.remove("user");
		return o;
	}

	private List<JsonObject> owned(JsonArray list, JsonObject user) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list) {
			if (user != null && str(user, "uid").equals(str(e.getAsJsonObject(), "user"))) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** Balances, transactions and the sums: credit = verified transactions not yet in a balance. */
	private JsonObject transactionsOf(JsonObject user) {
		JsonArray ts = new JsonArray();
		double sum = 0;
		double verified = 0;
		for (JsonObject t : owned(transactions, user)) {
			ts.add(transactionOut(t));
			if (unbooked(t)) {
				sum += t.get("value").getAsDouble();
				verified += bool(t, "verified") ? t.get("value").getAsDouble() : 0;
			}
		}
		JsonArray bs = new JsonArray();
		double balanceSum = 0;
		double balanceVerified = 0;
		for (JsonObject b : owned(balances, user)) {
			bs.add(transactionOut(b));
			balanceSum += b.get("value").getAsDouble();
			balanceVerified += bool(b, "verified") ? b.get("value").getAsDouble() : 0;
		}
		JsonObject o = new JsonObject();
		o.add("balances", bs);
		o.add("transactions", ts);
		o.addProperty("transactionSum", round(sum));
		o.addProperty("transactionVerifiedSum", round(verified));
		o.addProperty("balanceSum", round(balanceSum));
		o.addProperty("balanceVerifiedSum", round(balanceVerified));
		return o;
	}

	/** Not rejected and not yet moved into a balance. */
	private static boolean unbooked(JsonObject t) {
		return !bool(t, "rejected") && t.get("balance").getAsDouble() == 0;
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private double payoutMinimum() {
		try {
			for (JsonElement e : config.getAsJsonArray("configs")) {
				if ("payoutValue".equals(str(e.getAsJsonObject(), "key"))) {
					return Double.parseDouble(str(e.getAsJsonObject(), "value1"));
				}
			}
		} catch (RuntimeException e) {
			// no usable minimum configured
		}
		return 5;
	}

	/** Moves the user's verified credit into a new balance (at least the configured payout minimum). */
	private JsonObject createBalance(JsonObject user) {
		if (user == null) {
			return env(403, "unknown token", null);
		}
		List<JsonObject> open = owned(transactions, user);
		open.removeIf(t -> !bool(t, "verified") || !unbooked(t));
		double credit = 0;
		for (JsonObject t : open) {
			credit += t.get("value").getAsDouble();
		}
		credit = round(credit);
		if (credit <= 0 || credit < payoutMinimum()) {
			return env(403, "credit below the payout minimum", null);
		}
		long id = id();
		JsonArray moved = new JsonArray();
		for (JsonObject t : open) {
			t.addProperty("balance", id);
			moved.add(transactionOut(t));
		}
		JsonObject b = new JsonObject();
		b.addProperty("id", id);
		b.addProperty("user", str(user, "uid"));
		b.addProperty("value", credit);
		b.addProperty("verified", false);
		b.addProperty("createdAt", BackendServer.now());
		b.addProperty("createdBy", str(user, "uid"));
		balances.add(b);
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		result.add("transactions", moved);
		return env(200, null, result);
	}

	/** Pays a balance out: to a bank account (IBAN with mod-97 check), to PayPal, or as a donation. */
	private JsonObject updateBalance(JsonObject user, String balanceId, BackendServer.Call call) {
		JsonObject b = own(balances, balanceId, user);
		if (b == null) {
			return refuse(403, "unknown balance");
		} else if (b.has("payout")) {
			return refuse(403, "already paid out");
		}
		String donate = call.param("donate");
		String iban = call.param("iban");
		String paypal = call.param("paypal");
		JsonObject payout = new JsonObject();
		if (donate != null) {
			if (!donateKey(donate)) {
				return refuse(400, "unknown donation");
			}
			payout.addProperty("donate", donate);
			payout.addProperty("name", call.param("name"));
			payout.addProperty("email", call.param("email"));
		} else if (iban != null) {
			String holder = call.param("accountholder");
			if (!ibanValid(iban) || holder == null || holder.trim().isEmpty()) {
				return refuse(400, "invalid bank account");
			}
			payout.addProperty("iban", iban.replace(" ", "").toUpperCase(Locale.ROOT));
			payout.addProperty("accountholder", holder.trim());
		} else if (paypal != null && paypal.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			payout.addProperty("paypal", paypal.trim());
		} else {
			return refuse(400, "no payout method");
		}
		b.add("payout", payout);
		return ok("payout requested");
	}

	private boolean donateKey(String key) {
		for (JsonElement e : config.getAsJsonArray("configs")) {
			JsonObject c = e.getAsJsonObject();
			if ("donate".equalsIgnoreCase(str(c, "group")) && key.equals(str(c, "key"))) {
				return true;
			}
		}
		return false;
	}

	static boolean ibanValid(String iban) {
		String s = iban.replace(" ", "").toUpperCase(Locale.ROOT);
		if (!s.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{8,30}")) {
			return false;
		}
		StringBuilder digits = new StringBuilder();
		for (char ch : (s.substring(4) + s.substring(0, 4)).toCharArray()) {
			digits.append(Character.getNumericValue(ch));
		}
		return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}
}
