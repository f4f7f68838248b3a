package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.RegisterResponse;

import com.android.volley.Response;

import java.util.Map;

/**
 * POSTs the registration form (email, password) to the given URL. The whole envelope is parsed
 * into RegisterResponse, whatever its statusCode, so the listener can tell the app-level codes
 * apart.
 */
public class RegisterRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public RegisterRequest(String url, Map<String, String> postParams,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, postParams, (Class<T>) RegisterResponse.class, null, listener, errorListener);
    }
}
