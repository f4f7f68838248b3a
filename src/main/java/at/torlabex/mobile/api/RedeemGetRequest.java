package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * Redeems a coupon code in store (GET redeem/{couponCodeUid}/{token}). On success the result is
 * the redeemed CouponCode with its coupon.
 */
public class RedeemGetRequest extends GsonRequest<StatusResponse> {

    public RedeemGetRequest(String couponCodeUid, Response.Listener<StatusResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, ApiHelper.URL_REDEEM_COUPON + couponCodeUid + "/" + App.getInstance().getLoginToken(),
                null, StatusResponse.class, null, listener, errorListener);
    }
}
