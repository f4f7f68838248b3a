/*
 * Holds one row of the content provider's coupon table: the coupon as Gson JSON plus a status kept
 * on the device. The Cursor constructor parses the JSON column and restores the status from its
 * stored ordinal; getContentValues writes both back, together with the coupon uid when asked.
 */
package at.torlabex.mobile.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.util.App;

/**
 * Coupon data for table. (TABLE_COUPON) It holds the coupon as json and its status.
 * 
 */
public class CouponDataSet {

	/**
	 * Restored with values()[ordinal], so constants must keep their order and new ones go at the
	 * end; an ordinal outside the range throws on read.
	 */
	public enum CouponStatus {
		NEW, SEEN, ACTIVATED, REDEEMED, HIDDEN, TOBEDELETED
	};

	private static final String URL = "content://" + DataProvider.PROVIDER_NAME + "/coupons";
	public static final Uri CONTENT_URI = Uri.parse(URL);

	// id is defined in sql for this table and not from server !
	public static final String _ID = "_id";
	public static final String COUPON_UID = "couponUid";
	public static final String COUPON_STATUS = "couponStatus";
	public static final String USER_ID = "userId";
	public static final String JSON_COUPON = "jsonCoupon";
	public static final String PRIORITY = "priority";

	private Coupon coupon;
	private CouponStatus status;

	public CouponDataSet(Cursor c) {

		Coupon coupon = App.getInstance().getGson()
				.fromJson(c.getString(c.getColumnIndex(JSON_COUPON)), Coupon.class);
		int colIndex = c.getColumnIndex(COUPON_STATUS);
		// A NULL status column leaves status null, and getContentValues then puts no status key.
		if (!c.isNull(colIndex)) {
			this.status = CouponStatus.values()[c.getInt(colIndex)];
		}
		setCoupon(coupon);
	}

	public CouponDataSet(Coupon c) {
		setCoupon(c);
	}

	public Coupon.CouponType getCouponType() {
		return coupon != null ? coupon.getCouponType() : null;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	private void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public void setStatus(CouponStatus status) {
		this.status = status;
	}

	public CouponStatus getStatus() {
		return status;
	}

	public ContentValues getContentValues(boolean setForeignKeys) {
		ContentValues values = new ContentValues();

		// The coupon uid links code rows to this row and is set only when requested and a coupon
		// exists.
		if (setForeignKeys && getCoupon() != null) {
			values.put(COUPON_UID, getCoupon().getUid());
		}
		if (status != null) {
			values.put(CouponDataSet.COUPON_STATUS, status.ordinal());
		}

		// always set that latest is used
		values.put(JSON_COUPON, App.getInstance().getGson().toJson(getCoupon()));
		return values;
	}

}
