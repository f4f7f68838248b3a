/*
 * A single process-wide instance over the shared preference helper that records when each coupon
 * was redeemed. Each entry is stored under "coupon." followed by the coupon id, holding epoch
 * milliseconds.
 */
package at.torlabex.android.tool;

import android.content.Context;

import at.torlabex.android.model.Coupon;

import java.util.Date;

public class Preferences extends com.zenvavo.common.util.Preferences {
	
	protected static Preferences mkPreferences;

	/**
	 * Synchronized so that concurrent first calls create one instance. The context passed on every
	 * later call is ignored.
	 */
	public static synchronized Preferences getInstance(Context context) {
		if (mkPreferences == null)
			mkPreferences = new Preferences(context);
		return mkPreferences;
	}
	
	private Preferences(Context context) {
		super(context);
	}

	public void redeemCoupon(Coupon coupon) {
		set("coupon." + coupon.getId(), System.currentTimeMillis());
	}

	public Date couponRedeemedAt(Coupon coupon) {
		long redeemedDate = getLong("coupon." + coupon.getId(), 0);
		// The default of 0 stands for "no entry", so an unredeemed coupon yields null instead of a
		// Date at the epoch.
		return redeemedDate == 0 ? null : new Date(redeemedDate);
	}

}
