/*
 * Carries a coupon's barcode data into a single-fragment screen. newIntent flattens the coupon and
 * its code data set into intent extras. onCreate reads the extras back and hands them to a
 * BarcodeFragment through SubBaseActivity. Barcode type names from the api are mapped to zxing
 * format names on the way in.
 */
package at.torlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import at.torlabex.mobile.base.SubBaseActivity;
import at.torlabex.mobile.fragments.BarcodeFragment;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.CouponCodeTiny;

import com.adjust.sdk.Adjust;
import com.google.zxing.BarcodeFormat;

public class BarcodeActivity extends SubBaseActivity {

	private static final String TAG = "BarcodeActivity";

	public static final String EXTRA_REDEEM_DESCRIPTION = "extra_redeem_description";

	public static final String EXTRA_SHOW_CODE = "extra_show_code";
	public static final String EXTRA_SHOW_REDEEM_NOW = "extra_show_redeem_now";
	public static final String EXTRA_SHOW_REDEEM_LATER = "extra_show_redeem_later";
	public static final String EXTRA_REDEEM_NOW_TEXT = "extra_redeem_now_text";
	public static final String EXTRA_REDEEM_TARGET = "extra_redeem_target";

	private static final String EXTRA_COUPON_CODE_ID = "extra_coupon_code_id";
	private static final String EXTRA_BARCODE = "extra_barcode";
	private static final String EXTRA_BARCODE_TYPE = "extra_barcode_type";
	private static final String EXTRA_BARCODE_URL = "extra_barcode_url";

	/**
	 * ds.getCoupon() and its barcode type must be non-null. The display flags and texts come from
	 * the coupon argument instead.
	 */
	public static Intent newIntent(Context context, Coupon coupon, CouponCodeDataSet ds) {
		Intent data = new Intent(context, BarcodeActivity.class);
		String barcode = null;
		CouponCodeTiny cct = ds.getCouponCode();
		// Without a coupon code, the id extra is null and the redeem target is never put, so
		// onCreate reads null for both.
		data.putExtra(EXTRA_COUPON_CODE_ID, cct != null ? cct.getId() : null);
		if (cct != null) {
			barcode = cct.getBarcode();
		}

		// The code's own barcode wins, and a null or empty one falls back to the coupon's. For
		// example, a code barcode of "" yields coupon.getBarcode().
		data.putExtra(EXTRA_BARCODE, TextUtils.isEmpty(barcode) ? coupon.getBarcode() : barcode);
		data.putExtra(EXTRA_BARCODE_TYPE, apiBarcodeTypeToRealBarcodeType(ds.getCoupon().getBarcodeType()));
		data.putExtra(EXTRA_BARCODE_URL, ds.getCoupon().getBarcodeImage());
		data.putExtra(EXTRA_SHOW_CODE, coupon.isShowCode());
		data.putExtra(EXTRA_SHOW_REDEEM_NOW, coupon.isShowRedeemButton());
		data.putExtra(EXTRA_SHOW_REDEEM_LATER, coupon.isShowRedeemLaterButton());
		data.putExtra(EXTRA_REDEEM_DESCRIPTION, coupon.getRedeemDescription());
		data.putExtra(EXTRA_REDEEM_NOW_TEXT, coupon.getRedeemButtonText());
		if(cct != null) {
			Log.d(TAG, "cct != null -> " + cct.getRedeemUrl());
			data.putExtra(EXTRA_REDEEM_TARGET, cct.getRedeemUrl());
		} else {
			Log.e(TAG, "cct == null");
		}

		return data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All extras are read before super.onCreate because the fragment is built from them and
		// passed into it. Missing boolean extras read as false.
		String couponCodeId = getIntent().getStringExtra(BarcodeActivity.EXTRA_COUPON_CODE_ID);

		String barcode = getIntent().getStringExtra(BarcodeActivity.EXTRA_BARCODE);
		String bType = getIntent().getStringExtra(BarcodeActivity.EXTRA_BARCODE_TYPE);
		String url = getIntent().getStringExtra(BarcodeActivity.EXTRA_BARCODE_URL);

		super.onCreate(savedInstanceState, BarcodeFragment.newInstance(couponCodeId, barcode, bType, url, getIntent().getBooleanExtra(
				BarcodeActivity.EXTRA_SHOW_CODE, false), getIntent().getBooleanExtra(BarcodeActivity.EXTRA_SHOW_REDEEM_NOW, false), getIntent()
				.getBooleanExtra(BarcodeActivity.EXTRA_SHOW_REDEEM_LATER, false), getIntent().getStringExtra(BarcodeActivity.EXTRA_REDEEM_NOW_TEXT), getIntent()
				.getStringExtra(BarcodeActivity.EXTRA_REDEEM_DESCRIPTION), getIntent().getStringExtra(BarcodeActivity.EXTRA_REDEEM_TARGET)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Adjust.onPause in onPause so the Adjust SDK tracks this screen's sessions.
		Adjust.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}

	/**
	 * Converts the barcode type's name returned by the api to the matching
	 * {@link BarcodeFormat} name ("EAN13" becomes {@link BarcodeFormat#EAN_13}).
	 */
	private static String apiBarcodeTypeToRealBarcodeType(String apiType) {
		String result = null;
		// Case is ignored, so "ean13" also becomes "EAN_13". Any other name, such as "QR_CODE",
		// passes through unchanged. apiType must not be null.
		if (apiType.equalsIgnoreCase("EAN13")) {
			result = BarcodeFormat.EAN_13.name();
		} else {
			result = apiType;
		}
		return result;
	}
}
