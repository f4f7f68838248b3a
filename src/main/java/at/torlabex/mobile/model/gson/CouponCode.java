/*
 * Full form of a coupon code, built by copying a CouponCodeTiny. Besides the fields of the compact
 * form it has a parent coupon field, which the copy constructor leaves null.
 */
package at.torlabex.mobile.model.gson;

public class CouponCode {

	private boolean valid;
	private long activatedAt;
	private long redeemAt;
	private String id;
	private String barcode;
	private Transaction transaction;
	private Coupon coupon;
	private Integer redeemQuantity;
	private String redeemUrl;

	public String getBarcode() {
		return barcode;
	}

	public CouponCode(CouponCodeTiny couponCodeTiny) {
		this.valid = couponCodeTiny.isValid();
		this.activatedAt = couponCodeTiny.getActivatedAt();
		this.redeemAt = couponCodeTiny.getRedeemAt();
		this.id = couponCodeTiny.getId();
		this.transaction = couponCodeTiny.getTransaction();
		this.barcode = couponCodeTiny.getBarcode();
		this.redeemUrl = couponCodeTiny.getRedeemUrl();
		// The derived quantity is stored, so after copying the field is never null and the default
		// becomes an explicit value.
		this.redeemQuantity = couponCodeTiny.getRedeemQuantity();
	}

	public boolean isValid() {
		return valid;
	}

	public long getActivatedAt() {
		return activatedAt;
	}

	public String getId() {
		return id;
	}

	public Coupon getCoupon() {
		return coupon;
	}
	
	public long getRedeemAt() {
		return redeemAt;
	}

	/**
	 * A missing quantity is derived from redeemAt: 1 for a redeemed code, 0 otherwise; an explicit
	 * value, even 0, is returned as it is.
	 */
	public int getRedeemQuantity() {
		if (redeemQuantity == null) {
			if (redeemAt > 0) {
				return 1;
			}
			return 0;
		} else {
			return redeemQuantity;
		}
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public String getRedeemUrl() {
		return redeemUrl;
	}

	public void setRedeemUrl(String redeemUrl) {
		this.redeemUrl = redeemUrl;
	}

}
