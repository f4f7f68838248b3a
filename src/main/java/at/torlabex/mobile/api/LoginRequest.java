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
import java.util.Map;

/**
 * POSTs the login form (uid and password, or accessToken and service) to the given URL. The whole
 * envelope is parsed into LoginResponse, whatever its statusCode, so the listener can tell the
 * app-level codes apart.
 */
public class LoginRequest<T> extends Request<T> {
    private final Map<String, String> postParams;
    private final Response.Listener<T> listener;

    public LoginRequest(String url, Map<String, String> postParams,
                        Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.postParams = postParams;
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
    protected Map<String, String> getParams() {
        return postParams;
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
