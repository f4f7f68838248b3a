/*
 * Subclasses only choose method, URL, form params and target class. Volley calls
 * parseNetworkResponse off the main thread, decoding the bytes with the charset from the headers
 * and mapping them through App's shared Gson. deliverResponse then passes the object to the
 * listener. The constructor turns caching off and sets TorlaBexRetryPolicy for every request.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Parses the whole response envelope into clazz, whatever its statusCode, so that the listener can
 * read the app-level codes (402, 403, 802, 804). A StatusResponse gets its result parsed before
 * delivery. params, headers and listener may be null.
 */
public class GsonRequest<T> extends Request<T> {

    private final Class<T> clazz;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Map<String, String> params, Class<T> clazz,
                       Map<String, String> headers, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // With caching off, a stored reply never stands in for a fresh one.
        setShouldCache(false);
        setRetryPolicy(new TorlaBexRetryPolicy());

        this.clazz = clazz;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // A body that is not valid JSON for clazz throws JsonSyntaxException and ends as a
            // ParseError at the error listener.
            T t = App.getInstance().getGson().fromJson(json, clazz);
            if (t instanceof StatusResponse) {
                ((StatusResponse) t).parseResult();
            }
            // Cache headers are still parsed, but with caching off the entry is never stored.
            return Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Null or empty params make Volley send no form body.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // When no headers were given, the base class's headers are used.
        return headers != null ? headers : super.getHeaders();
    }
}
