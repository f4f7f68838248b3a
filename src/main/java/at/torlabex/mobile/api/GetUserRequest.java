package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.LoginResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * GETs the logged-in user from ApiHelper.URL_UPDATE_USER + token. The whole envelope is parsed
 * into LoginResponse, whatever its statusCode, so the listener can tell the app-level codes apart.
 */
public class GetUserRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;

    public GetUserRequest(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, ApiHelper.URL_UPDATE_USER + App.getInstance().getLoginToken(), errorListener);

        setShouldCache(false);
        setRetryPolicy(new TorlaBexRetryPolicy());

        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed;
        try {
            String json =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            parsed = Response.success(
                    (T) App.getInstance().getGson().fromJson(json, LoginResponse.class),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
