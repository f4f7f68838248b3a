/*
 * Compact coupon code, as kept in a coupon's code list and stored as JSON in the coupon code
 * table. It mirrors CouponCode without the parent coupon, and the two copy constructors convert
 * between the forms.
 */
package at.torlabex.mobile.model.gson;

public class CouponCodeTiny {

	private boolean valid;
	private long activatedAt;
	private long redeemAt;
	private String id;
	private String barcode;
	private Transaction transaction;
	private Integer redeemQuantity;
	private String redeemUrl;

	public String getBarcode() {
		return barcode;
	}

	public CouponCodeTiny(CouponCode cc) {
		this.valid = cc.isValid();
		this.activatedAt = cc.getActivatedAt();
		this.redeemAt = cc.getRedeemAt();
		this.id = cc.getId();
		this.transaction = cc.getTransaction();
		this.barcode = cc.getBarcode();
		this.redeemUrl = cc.getRedeemUrl();
		// As in CouponCode, the derived default quantity is copied as an explicit value.
		this.redeemQuantity = cc.getRedeemQuantity();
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

	public long getRedeemAt() {
		return redeemAt;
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

	/**
	 * Example: a code with redeemAt set and no quantity in its JSON counts as 1 redeem in
	 * Coupon.getRedeemsLeft; with quantity 2 it counts as 2.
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

	public void setRedeemQuantity(int redeemQuantity) {
		this.redeemQuantity = redeemQuantity;
	}

}
