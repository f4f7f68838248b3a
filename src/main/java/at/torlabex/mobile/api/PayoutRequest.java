/*
 * Sends the payout fields as POST form params through GsonRequest. The reply is read as a
 * StatusResponse, whose result is parsed before the listener gets it.
 */
package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.StatusResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

import java.util.Map;

/**
 * POSTs the payout target ({iban, accountholder} or {paypal}) of a balance to
 * balances/update/{balanceId}/{token}.
 */
public class PayoutRequest extends GsonRequest<StatusResponse> {

    public PayoutRequest(long balanceId, Map<String, String> postParams,
                         Response.Listener<StatusResponse> listener, Response.ErrorListener errorListener) {
        // The login token is read when the request is built, not when it is sent.
        super(Method.POST, ApiHelper.URL_UPDATE_BALANCES + "/" + balanceId + "/" + App.getInstance().getLoginToken(),
                postParams, StatusResponse.class, null, listener, errorListener);
    }
}
