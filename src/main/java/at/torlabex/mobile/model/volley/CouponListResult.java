/*
 * Wraps the coupon list, which starts empty, so a freshly built instance returns an empty list
 * rather than null.
 */
package at.torlabex.mobile.model.volley;

import at.torlabex.mobile.model.gson.Coupon;

import java.util.ArrayList;

public class CouponListResult {
    private ArrayList<Coupon> coupons = new ArrayList<>();

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

}
