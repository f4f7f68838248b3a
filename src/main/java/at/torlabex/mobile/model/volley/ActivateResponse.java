/*
 * Carries a coupon activation reply: status code, type, error text, total count and the activated
 * CouponCode in result.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.model.gson.CouponCode;

public class ActivateResponse {
    private int total;
    private int statusCode;
    private String type;
    private String error;
    private CouponCode result;

    public boolean isSuccessful() {
        boolean bool = false;
        // The null check comes first, so isValid is never called on a missing result; all three
        // checks must pass.
        if (result != null && result.isValid() && statusCode == 200) {
            bool = true;
        }
        return bool;
    }

    public int getTotal() {
        return total;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getType() {
        return type;
    }

    public String getError() {
        return error;
    }

    public CouponCode getResult() {
        return result;
    }
}
