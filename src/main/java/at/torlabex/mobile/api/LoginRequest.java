package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.LoginResponse;

import com.android.volley.Response;

import java.util.Map;

/**
 * POSTs the login form (uid and password, or accessToken and service) to the given URL. The whole
 * envelope is parsed into LoginResponse, whatever its statusCode, so the listener can tell the
 * app-level codes apart.
 */
public class LoginRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public LoginRequest(String url, Map<String, String> postParams,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, postParams, (Class<T>) LoginResponse.class, null, listener, errorListener);
    }
}
