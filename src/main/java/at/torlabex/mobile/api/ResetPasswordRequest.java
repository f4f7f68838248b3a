package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;

import com.android.volley.Response;

import java.util.Collections;

/**
 * POSTs the e-mail of an account whose password is to be reset to ApiHelper.URL_RESET_PASSWORD.
 * The whole envelope is parsed into StatusResponse, whatever its statusCode, so the listener can
 * tell the app-level codes apart.
 */
public class ResetPasswordRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public ResetPasswordRequest(String email,
                                Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, ApiHelper.URL_RESET_PASSWORD, Collections.singletonMap("email", email),
                (Class<T>) StatusResponse.class, null, listener, errorListener);
    }
}
