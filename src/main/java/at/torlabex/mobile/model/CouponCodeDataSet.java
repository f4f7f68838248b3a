/*
 * Maps one row of the content provider's coupon code table to and from its parts: the code, its
 * transaction, its balance and, when the query carries it, the parent coupon. The Cursor
 * constructor parses the JSON columns with the app's shared Gson instance. getContentValues
 * serialises the same parts and derives a transaction status to store with them. The status is
 * saved as an enum ordinal, so the order of the TransactionStatus constants is part of the stored
 * data.
 */
package at.torlabex.mobile.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.model.gson.Balance;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.CouponCodeTiny;
import at.torlabex.mobile.model.gson.Transaction;
import at.torlabex.mobile.util.App;

public class CouponCodeDataSet {


	/**
	 * Stored by ordinal in the transactionStatus column, so reordering or inserting constants
	 * changes the meaning of rows already saved; new ones belong at the end.
	 */
	public enum TransactionStatus {
		NOT_STARTED, IN_PROGRESS, CHECKED, REJECTED, PAID_OFF, HIDE
	};

	private static final String URL = "content://" + DataProvider.PROVIDER_NAME + "/couponCodes";
	public static final Uri CONTENT_URI = Uri.parse(URL);

	// id is defined in sql for this table and not from server !
	public static final String _ID = "_id";

	public static final String COUPON_CODE_UID = "couponCodeUid";
	public static final String COUPON_UID = "couponUid";

	public static final String JSON_COUPON_CODE = "jsonCouponCode";
	public static final String JSON_TRANSACTION = "jsonTransaction";
	public static final String JSON_BALANCE = "jsonBalance";
	public static final String TRANSACTION_STATUS = "transactionStatus";
	public static final String BALANCE_ID = "balanceId";

	private CouponCodeTiny couponCode;
	private Transaction transaction;
	private Balance balance;
	private Coupon coupon;

	/**
	 * The transaction is taken from the code itself, so ccTiny must not be null, while c and b may
	 * be.
	 */
	public CouponCodeDataSet(CouponCodeTiny ccTiny, Coupon c, Balance b) {
		this.couponCode = ccTiny;
		this.coupon = c;
		this.transaction = ccTiny.getTransaction();
		this.balance = b;
	}

	/**
	 * Reads the JSON columns of the cursor's current row; the coupon column belongs to the coupons
	 * table and is read only when the cursor has it, otherwise coupon stays null and getCouponType
	 * returns null.
	 */
	public CouponCodeDataSet(Cursor c) {
		this.couponCode = App.getInstance().getGson()
				.fromJson(c.getString(c.getColumnIndex(CouponCodeDataSet.JSON_COUPON_CODE)), CouponCodeTiny.class);
		this.transaction = App.getInstance().getGson()
				.fromJson(c.getString(c.getColumnIndex(CouponCodeDataSet.JSON_TRANSACTION)), Transaction.class);
		this.balance = App.getInstance().getGson()
				.fromJson(c.getString(c.getColumnIndex(CouponCodeDataSet.JSON_BALANCE)), Balance.class);
		int colCoupon = c.getColumnIndex(CouponDataSet.JSON_COUPON);
		if (colCoupon >= 0) {
			this.coupon = App.getInstance().getGson().fromJson(c.getString(colCoupon), Coupon.class);
		}
	}

	public Coupon.CouponType getCouponType() {
		return coupon != null ? coupon.getCouponType() : null;
	}

	public CouponCodeTiny getCouponCode() {
		return couponCode;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public Balance getBalance() {
		return balance;
	}

	/**
	 * Builds the values for the coupon code table.
	 * 
	 * @param couponUid uid of the coupon the code belongs to
	 * @param insertForeignKeys whether the foreign keys are set
	 * @return the content values
	 */
	public ContentValues getContentValues(String couponUid, boolean insertForeignKeys) {
		ContentValues values = new ContentValues();

		// Foreign keys are written only on request and only when a code is present; the coupon
		// link uses CouponDataSet's column name, the same string as COUPON_UID here.
		if (insertForeignKeys && getCouponCode() != null) {
			values.put(CouponCodeDataSet.COUPON_CODE_UID, getCouponCode().getId());
			values.put(CouponDataSet.COUPON_UID, couponUid);
		}

		// Example: maxPerUser 1 and one code with redeemAt set give getRedeemsLeft 0 and
		// isRedeemed true, so a coupon the user holds is stored as HIDE.
		if (coupon != null && coupon.getUserCoupon() != null && coupon.getRedeemsLeft() <= 0 && coupon.isRedeemed()) {
			values.put(TRANSACTION_STATUS, TransactionStatus.HIDE.ordinal());
		}

		// valid and invalid coupon codes
		TransactionStatus transactionStatus = Transaction.getStatus(transaction);
		if (getCouponType() != null) {
			// Redeemed codes of plain coupons count as paid off whatever their transaction says;
			// cashback codes keep the status taken from their transaction.
			if (getCouponType() == Coupon.CouponType.COUPON && couponCode.getRedeemAt() > 0) {
				transactionStatus = TransactionStatus.PAID_OFF;
			}
		}
		// a code hidden above stays hidden
		if (!values.containsKey(TRANSACTION_STATUS)) {
			values.put(TRANSACTION_STATUS, transactionStatus.ordinal());
		}

		// Each JSON column is put only when its part is present, so a missing part leaves no key
		// for that column.
		if (couponCode != null) {
			values.put(CouponCodeDataSet.JSON_COUPON_CODE, App.getInstance().getGson().toJson(couponCode));
		}
		if (transaction != null) {
			values.put(CouponCodeDataSet.JSON_TRANSACTION, App.getInstance().getGson().toJson(transaction));
		}
		if (balance != null) {
			values.put(CouponCodeDataSet.JSON_BALANCE, App.getInstance().getGson().toJson(balance));
		}

		return values;
	}

}
