package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * Asks the server to mail a reminder of a coupon code (GET redeemLater/{couponCodeUid}/{token}).
 * The statusCode 804 means the user has no mail, 403 that it failed.
 */
public class RemindLaterGetRequest extends GsonRequest<StatusResponse> {

    public RemindLaterGetRequest(String couponCodeUid, Response.Listener<StatusResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.GET, ApiHelper.URL_REMIND_LATER + couponCodeUid + "/" + App.getInstance().getLoginToken(),
                null, StatusResponse.class, null, listener, errorListener);
    }
}
