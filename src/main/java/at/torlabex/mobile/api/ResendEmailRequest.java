package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.ResendEmailResponse;

import com.android.volley.Response;

import java.util.Map;

/**
 * POSTs the e-mail whose confirmation mail is to be sent again to the given URL. The whole
 * envelope is parsed into ResendEmailResponse, whatever its statusCode, so the listener can tell
 * the app-level codes apart.
 */
public class ResendEmailRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public ResendEmailRequest(String url, Map<String, String> postParams,
                              Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, postParams, (Class<T>) ResendEmailResponse.class, null, listener, errorListener);
    }
}
