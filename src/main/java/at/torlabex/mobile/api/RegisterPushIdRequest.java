/*
 * Sends one form field through GsonRequest. The reply is a StatusResponse whose result is parsed
 * before delivery.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

import java.util.Collections;

/**
 * POSTs the push service's device id {deviceId} to the given URL + token.
 */
public class RegisterPushIdRequest extends GsonRequest<StatusResponse> {

    public RegisterPushIdRequest(String url, String deviceId, Response.Listener<StatusResponse> listener,
                                 Response.ErrorListener errorListener) {
        // The token is appended right after url with no separator. The singleton map can be fixed
        // because GsonRequest only reads params.
        super(Method.POST, url + App.getInstance().getLoginToken(), Collections.singletonMap("deviceId", deviceId),
                StatusResponse.class, null, listener, errorListener);
    }
}
