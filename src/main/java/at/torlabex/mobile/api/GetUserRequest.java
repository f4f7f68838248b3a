package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * GETs the logged-in user from ApiHelper.URL_UPDATE_USER + token. The whole envelope is parsed
 * into LoginResponse, whatever its statusCode, so the listener can tell the app-level codes apart.
 */
public class GetUserRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public GetUserRequest(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ApiHelper.URL_UPDATE_USER + App.getInstance().getLoginToken(), null,
                (Class<T>) LoginResponse.class, null, listener, errorListener);
    }
}
