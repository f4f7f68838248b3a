/*
 * Generic Volley request that sends its parameters form-encoded and expects a JSON envelope with
 * statusCode and result fields. parseNetworkResponse checks the envelope's own status and either
 * maps result onto the requested class or turns the response into an error. A listener therefore
 * only ever receives the unwrapped payload. Gson, the JSON parser, the retry policy and the header
 * map are static and shared by every instance.
 */
package at.torlabex.mobile.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest<T> extends Request<T> {

    private static final String TAG = "BaseRequest";

    /** Content type for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);
    private static final Gson gson = new Gson();
    private static final JsonParser parser = new JsonParser();
    private static final TorlaBexRetryPolicy policy = new TorlaBexRetryPolicy();
    /**
     * getHeaders returns this same map for every request, so changing it changes the headers of
     * all requests.
     */
    private static final Map<String, String> headers = new HashMap<String, String>();

    static {
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        headers.put("Cache-Control", "no-cache");
    }

    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private final Map<String, String> postParams;

    public BaseRequest(int method, String url, Class<T> clazz, Map<String, String> postParams,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        setShouldCache(false);
        setRetryPolicy(policy);

        this.clazz = clazz;
        this.listener = listener;
        this.postParams = postParams;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed;
        try {
            String json =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // the payload is wrapped in an envelope carrying its own status code
            JsonElement root = parser.parse(json);
            JsonElement result = root.getAsJsonObject().get("result");
            int statusCode = root.getAsJsonObject().get("statusCode").getAsInt();

            // The envelope's status, not the HTTP one, decides here. Example: a body with
            // statusCode 404 yields a VolleyError whose networkResponse.statusCode is 404, with
            // the original body and headers kept for the error listener.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                parsed = Response.error(new VolleyError(
                        new NetworkResponse(statusCode, response.data, response.headers,
                                response.notModified)));
            } else {
                // Only the result member is mapped; Gson yields null for T when result is absent.
                T t = gson.fromJson(result, clazz);
                parsed = Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * The charset Volley uses when it URL-encodes the parameters from getParams.
     */
    @Override
    protected String getParamsEncoding() {
        return PROTOCOL_CHARSET;
    }

    @Override
    public Map<String, String> getParams() {
        // May be null, as for GET requests built without parameters; Volley then sends no body.
        return postParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}
