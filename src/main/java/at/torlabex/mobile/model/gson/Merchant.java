package at.torlabex.mobile.model.gson;

/**
 * The merchant of a coupon (coupon.merchant). The app reads none of its fields.
 */
public class Merchant {

}
