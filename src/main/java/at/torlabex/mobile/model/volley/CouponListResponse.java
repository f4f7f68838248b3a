/*
 * Carries a coupon list reply: status code, type, error text, total count, and a CouponListResult
 * holding the coupons. This class defines no isSuccessful check.
 */
package at.torlabex.mobile.model.volley;

public class CouponListResponse {
    private int total;
    private int statusCode;
    private String type;
    private String error;
    private CouponListResult result;

    public String getType() {
        return type;
    }

    public String getError() {
        return error;
    }

    public int getTotal() {
        return total;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public CouponListResult getResult() {
        return result;
    }
}
