package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the push service's device id {deviceId} to the given URL + token.
 */
public class RegisterPushIdRequest extends GsonRequest<StatusResponse> {

    public RegisterPushIdRequest(String url, String deviceId, Response.Listener<StatusResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, url + App.getInstance().getLoginToken(), params(deviceId), StatusResponse.class,
                null, listener, errorListener);
    }

    private static Map<String, String> params(String deviceId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceId", deviceId);
        return params;
    }
}
