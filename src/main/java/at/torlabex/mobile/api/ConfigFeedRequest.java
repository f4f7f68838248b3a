/*
 * Sends no params, no own headers and no login token. The unchecked cast lets callers type their
 * listener, which receives a ConfigResponse.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.ConfigResponse;

import com.android.volley.Response;

/**
 * Reads the app configuration (texts and configs): GET config/.
 */
public class ConfigFeedRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public ConfigFeedRequest(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ApiHelper.URL_CONFIG_FEED, null, (Class<T>) ConfigResponse.class, null, listener,
                errorListener);
    }
}
