/*
 * Defines the SQLite schema for locally stored coupons and their coupon codes and creates it
 * through Android's SQLiteOpenHelper. Each table keeps the full object as JSON text next to a few
 * columns used for lookup and status. A version change drops both tables and rebuilds them empty.
 */
package at.torlabex.mobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "torlaBex";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 25;


	public static final String COUPONS_TABLE_NAME = "coupons";
	/**
	 * couponUid is UNIQUE, so inserting a second row with the same value fails with a constraint
	 * error.
	 */
	private static final String CREATE_COUPONS_TABLE =
					" CREATE TABLE " + COUPONS_TABLE_NAME + " (" +
									"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

									" " + "couponUid" + " TEXT NOT NULL UNIQUE, " +
									" " + "userId" + " TEXT, " +
									" " + "priority" + " INTEGER DEFAULT 0, " +
									" " + "couponStatus" + " INTEGER DEFAULT 0, " +

									" " + "jsonCoupon" + " TEXT" +
					" );";


	public static final String COUPON_CODES_TABLE_NAME = "couponCodes";
	private static final String CREATE_COUPON_CODES_TABLE =
					" CREATE TABLE " + COUPON_CODES_TABLE_NAME + " (" +
									"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +

									" " + "couponCodeUid" + " TEXT NOT NULL UNIQUE, " +
									" " + "couponUid" + " TEXT NOT NULL, " +
									" " + "balanceId" + " INTEGER, " +
									" " + "transactionStatus" + " INTEGER DEFAULT 0, " +

									" " + "jsonCouponCode" + " TEXT, " +
									" " + "jsonTransaction" + " TEXT, " +
									" " + "jsonBalance" + " TEXT" +
					" );";



	/**
	 * Package-private, so only classes in this package can open the database.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet; both tables start empty.
		db.execSQL(CREATE_COUPONS_TABLE);
		db.execSQL(CREATE_COUPON_CODES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + COUPONS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + COUPON_CODES_TABLE_NAME);
		onCreate(db);
	}
}
