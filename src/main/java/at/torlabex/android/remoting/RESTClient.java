/*
 * Maps each server resource the app reads (words, brochures, shops, sectors, merchants) to a GET
 * with matching query parameters. It returns the reply's result array as raw JSON text for callers
 * to parse. Every request first passes a connectivity check, which may wait briefly for a network
 * that is coming up and throws RpcException when offline. Success, 304 Not Modified and a 400
 * whose error is NoData pass through; any other status becomes an RpcException with a localized
 * message.
 */
package at.torlabex.android.remoting;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.R;
import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.tool.Preferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.zenvavo.common.util.Logger;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

public class RESTClient extends BasicRESTClient {

	/**
	 * Source of the localized error messages placed in RpcException.
	 */
	private Resources resources;

	/**
	 * Used to reach the connectivity system service.
	 */
	private TorlabexApplication application;

	/**
	 * Holds the stored registration id that is sent as userId.
	 */
	private Preferences preferences;

	public RESTClient(TorlabexApplication application) {
		this.application = application;
		this.preferences = Preferences.getInstance(application);
		this.resources = application.getResources();
	}

	public String getWords(String name) {
		List<Parameter> parameters = getDefaultParameters();
		// The name is sent alongside userId, which is present only when a registration id is
		// stored.
		parameters.add(Parameter.create("name", name));

		JSONObject data = get(getResourceURI("words"), parameters);
		return resultArray(data);
	}

	private List<Parameter> getDefaultParameters() {
		// A null or empty value under gcm.regid leaves userId out of the query.
		String userId = preferences.getString("gcm.regid");

		// A fresh mutable list on every call, so each request method can append its own
		// parameters.
		List<Parameter> parameters = Lists.newArrayList();
		if (!TextUtils.isEmpty(userId)) {
			parameters.add(Parameter.create("userId", userId));
		}

		return parameters;
	}

	public String getBrochures(LatLng location, String sortBy, Set<Long> sectorIds) {
		List<Parameter> parameters = getDefaultParameters();
		parameters.add(Parameter.create("visible", "true"));
		parameters.add(Parameter.create("valid", "true"));
		parameters.add(Parameter.create("deep", "true"));
		parameters.add(Parameter.create("products", "true"));
		// At most 300 brochures are requested; location must not be null, since its coordinates
		// are read directly.
		parameters.add(Parameter.create("limit", "300"));
		parameters.add(Parameter.create("latitude", Double.toString(location.latitude)));
		parameters.add(Parameter.create("longitude", Double.toString(location.longitude)));

		if (sectorIds != null && sectorIds.size() > 0) {
			// Each id becomes a repeated parameter. Example: {3, 7} gives sectorId=3&sectorId=7.
			parameters.add(Parameter.create("sectors", "true"));

			for (Long id : sectorIds) {
				parameters.add(Parameter.create("sectorId", Long.toString(id)));
			}
		}

		// Comparing against the literal handles a null sortBy; a null or unknown value adds no
		// sort parameter, leaving the order to the server.
		if ("recent".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "recent"));
			parameters.add(Parameter.create("sortDir", "desc"));
		} else if ("nearest".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "nearest"));
			parameters.add(Parameter.create("sortDir", "asc"));
		} else if ("top".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "top"));
		}

		JSONObject result = get(getResourceURI("brochures"), parameters);
		return resultArray(result);
	}

	public String getBrochuresByMerchant(LatLng location, String sortBy, Long merchantId) {
		List<Parameter> parameters = getDefaultParameters();
		parameters.add(Parameter.create("visible", "true"));
		parameters.add(Parameter.create("valid", "true"));
		parameters.add(Parameter.create("deep", "true"));
		// Unlike getBrochures, products are not requested here and no sector filter applies.
		parameters.add(Parameter.create("limit", "300"));
		parameters.add(Parameter.create("latitude", Double.toString(location.latitude)));
		parameters.add(Parameter.create("longitude", Double.toString(location.longitude)));
		// Long.toString takes a primitive, so merchantId is unboxed and must not be null.
		parameters.add(Parameter.create("primaryMerchantId", Long.toString(merchantId)));

		if ("recent".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "recent"));
			parameters.add(Parameter.create("sortDir", "desc"));
		} else if ("nearest".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "nearest"));
			parameters.add(Parameter.create("sortDir", "asc"));
		} else if ("top".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "top"));
		}

		JSONObject result = get(getResourceURI("brochures"), parameters);
		return resultArray(result);
	}

	public String getBrochuresByWord(LatLng location, String sortBy, Long wordId) {
		List<Parameter> parameters = getDefaultParameters();
		parameters.add(Parameter.create("visible", "true"));
		parameters.add(Parameter.create("valid", "true"));
		// This variant also asks for shops and words, filters by one word id and sets no limit;
		// wordId is unboxed, so it must not be null.
		parameters.add(Parameter.create("shops", "true"));
		parameters.add(Parameter.create("deep", "true"));
		parameters.add(Parameter.create("products", "true"));
		parameters.add(Parameter.create("latitude", Double.toString(location.latitude)));
		parameters.add(Parameter.create("longitude", Double.toString(location.longitude)));
		parameters.add(Parameter.create("words", "true"));
		parameters.add(Parameter.create("wordId", Long.toString(wordId)));

		if ("recent".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "recent"));
			parameters.add(Parameter.create("sortDir", "desc"));
		} else if ("nearest".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "nearest"));
			parameters.add(Parameter.create("sortDir", "asc"));
		} else if ("top".equals(sortBy)) {
			parameters.add(Parameter.create("sort", "top"));
		}

		JSONObject jsonResult = get(getResourceURI("brochures"), parameters);
		return resultArray(jsonResult);
	}

	public String getShopsByBrochure(LatLng location, Long brochureId) {
		List<Parameter> parameters = getDefaultParameters();
		parameters.add(Parameter.create("shops", "true"));
		parameters.add(Parameter.create("latitude", Double.toString(location.latitude)));
		parameters.add(Parameter.create("longitude", Double.toString(location.longitude)));

		JSONObject jsonResult = get(getResourceURI("brochures/" + brochureId), parameters);
		// The brochure resource is expected to return a one-element result array; that element's
		// shops array is returned as text.
		JSONArray slice = jsonResult.optJSONArray("result");
		if (slice != null && slice.length() == 1) {
			return slice.optJSONObject(0).optJSONArray("shops").toString();
		} else {
			// A missing result, or a count other than one, gives null rather than the empty array
			// that resultArray returns.
			return null;
		}
	}

	public String getShops(LatLng location, int radiusInKm, Set<Long> sectorIds, Long merchantId) {
		List<Parameter> parameters = getDefaultParameters();
		parameters.add(Parameter.create("latitude", Double.toString(location.latitude)));
		parameters.add(Parameter.create("longitude", Double.toString(location.longitude)));
		// The radius is sent as whole kilometres; for example, 5 gives radius=5.
		parameters.add(Parameter.create("radius", Integer.toString(radiusInKm)));
		parameters.add(Parameter.create("limit", Integer.toString(Integer.MAX_VALUE)));

		// merchantId is optional here, unlike in getBrochuresByMerchant.
		if (merchantId != null) {
			parameters.add(Parameter.create("merchantId", Long.toString(merchantId)));
		}

		if (sectorIds != null && sectorIds.size() > 0) {
			// Unlike getBrochures, no sectors=true flag accompanies the repeated sectorId
			// parameters.
			for (Long id : sectorIds) {
				parameters.add(Parameter.create("sectorId", Long.toString(id)));
			}
		}

		JSONObject result = get(getResourceURI("shops"), parameters);
		return resultArray(result);
	}

	public String getSectors() {
		// No default parameters are built, so the sectors request carries no userId.
		JSONObject jsonResult = get(getResourceURI("sectors"), null, null);
		// isNull is true for an absent key or a JSON null, and either case gives null instead of
		// an empty array.
		return jsonResult.isNull("result") ? null : jsonResult.optJSONArray("result").toString();
	}

	public String getMerchants() {
		List<Parameter> parameters = getDefaultParameters();
		// Asks for every merchant in one reply by setting the limit to Integer.MAX_VALUE.
		parameters.add(Parameter.create("limit", Integer.toString(Integer.MAX_VALUE)));

		JSONObject jsonResult = get(getResourceURI("merchants"), parameters, null);
		return jsonResult.isNull("result") ? null : jsonResult.optJSONArray("result").toString();
	}

	/** The answer's result array as raw JSON text; an answer without one, such as the error NoData, gives an empty array. */
	private String resultArray(JSONObject answer) {
		JSONArray slice = answer.optJSONArray("result");
		return slice == null ? "[]" : slice.toString();
	}

	private String getResourceURI(String resource) {
		// The resource name is appended to the server URL with no separator added.
		return BuildConstants.SERVER_URL + resource;
	}

	@Override
	protected Pair<Representation, JSONObject> send(Request request, List<Parameter> queryParameter, JSONObject body,
			boolean ignoreTimeout) {
		// Checked before each send, so an offline device gets an RpcException and no HTTP request
		// is made.
		checkConnectivity();
		return super.send(request, queryParameter, body, ignoreTimeout);
	}

	private void checkConnectivity() {
		ConnectivityManager connMgr = (ConnectivityManager) application
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// Only a network that is connecting but not yet connected is waited for; the sleep blocks
		// the calling thread.
		if (networkInfo != null && !networkInfo.isConnected() && networkInfo.isConnectedOrConnecting()) {
			Logger.w(this, "Waiting for connection");

			// Give a connection in progress 2 seconds to be established.
			SystemClock.sleep(2000);
			networkInfo = connMgr.getActiveNetworkInfo();
		}

		// A network that is still not connected, or no active network at all, counts as offline.
		if (networkInfo == null || !networkInfo.isConnected()) {
			throw new RpcException(Status.CONNECTOR_ERROR_CONNECTION,
					resources.getString(R.string.rpc_error_offline));
		}
	}

	@Override
	protected void throwExceptionOnError(Status status, JSONObject object) {
		// Example: 200 and 304 pass; 400 with error NoData passes, so resultArray returns an empty
		// array; 404 throws. The 422 from getDataFromEntity comes with a null object, which is
		// never read because the 400 test fails first.
		if (!status.isSuccess() && !status.equals(Status.REDIRECTION_NOT_MODIFIED)
				&& !(status.equals(Status.CLIENT_ERROR_BAD_REQUEST) && object.optString("error").equals("NoData"))) {
			throw new RpcException(status, resources.getString(R.string.rpc_error_request_failed));
		}
	}
}
