/*
 * Posts a single boolean form field through GsonRequest. The StatusResponse reply gets its result
 * parsed before the listener sees it.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

import java.util.Collections;

/**
 * POSTs the push setting {pushEnabled: true|false} to the given URL + token.
 */
public class SetPushEnabledRequest extends GsonRequest<StatusResponse> {

    public SetPushEnabledRequest(String url, boolean enabled, Response.Listener<StatusResponse> listener,
                                 Response.ErrorListener errorListener) {
        // String.valueOf gives the text true or false, since form params are strings. The token is
        // appended to url with no separator.
        super(Method.POST, url + App.getInstance().getLoginToken(),
                Collections.singletonMap("pushEnabled", String.valueOf(enabled)), StatusResponse.class,
                null, listener, errorListener);
    }
}
