package at.torlabex.mobile.api;

import at.torlabex.mobile.model.volley.CreateBalanceResponse;
import at.torlabex.mobile.util.App;

import com.android.volley.Response;

/**
 * POSTs balances/create/{token}: the server books the user's verified, not yet paid transactions
 * into a new balance and returns its id.
 */
public class CreateBalancesRequest extends GsonRequest<CreateBalanceResponse> {

    public CreateBalancesRequest(Response.Listener<CreateBalanceResponse> listener,
                                 Response.ErrorListener errorListener) {
        super(Method.POST, ApiHelper.URL_CREATE_BALANCES + "/" + App.getInstance().getLoginToken(),
                null, CreateBalanceResponse.class, null, listener, errorListener);
    }
}
