/*
 * Builds a GET with no body. The StatusResponse reply is cast to T so callers can type their
 * listener.
 */
package at.torlabex.mobile.api;

import android.net.Uri;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * Redeems another user's invitation code: GET auth/invite/{code}/{token}.
 */
public class RedeemInviteRequest<T> extends GsonRequest<T> {

    @SuppressWarnings("unchecked")
    public RedeemInviteRequest(String code, Response.Listener<T> listener,
                               Response.ErrorListener errorListener) {
        // Uri.encode escapes the code, so a slash or space in it stays inside one path segment.
        // The token is not encoded.
        super(Method.GET, ApiHelper.URL_REDEEM_INVITE + Uri.encode(code) + "/" + App.getInstance().getLoginToken(),
                null, (Class<T>) StatusResponse.class, null, listener, errorListener);
    }
}
