/*
 * Volley request that activates one coupon with a GET whose path carries the coupon id and the
 * current login token. It parses the whole response body into an ActivateResponse with the app's
 * shared Gson. Decoding or JSON failures become a ParseError and reach the error listener, and a
 * successful parse goes to the listener given to the constructor.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.ActivateResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ActivateCouponRequest extends Request<ActivateResponse> {
    public static final String TAG = ActivateCouponRequest.class.getSimpleName();
    /**
     * Copied once when this class is initialized, so an ApiHelper must have been constructed
     * before this class is first used, and later reassignments of the ApiHelper field are not seen
     * here.
     */
    private static final String url = ApiHelper.URL_ACTIVATE_COUPON;

    private final Response.Listener<ActivateResponse> listener;

    /** Content type for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    public ActivateCouponRequest(String couponId,
                                 Response.Listener<ActivateResponse> listener,
                                 Response.ErrorListener errorListener) {
        // Example: coupon id 5 and token t give URL_ACTIVATE_COUPON + "5/t"; the token is read
        // when the request is built, not when it is sent.
        super(Method.GET, url + couponId + "/" + App.getInstance().getLoginToken(), errorListener);

        setShouldCache(false);
        setRetryPolicy(new TorlaBexRetryPolicy());

        this.listener = listener;
    }

    @Override
    protected void deliverResponse(ActivateResponse response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<ActivateResponse> parseNetworkResponse(NetworkResponse response) {
        Response<ActivateResponse> parsed;
        try {
            String json =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Unlike BaseRequest, no result envelope is unwrapped here; the body maps straight
            // onto ActivateResponse.
            parsed = Response.success(
                    App.getInstance().getGson().fromJson(json, ActivateResponse.class),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        params.put("Cache-Control", "no-cache");
        return params;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }
}
