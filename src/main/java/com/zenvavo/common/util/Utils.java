package com.zenvavo.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {
	/**
	 * Multiplies dp by scaledDensity, which includes the user's font scale, and rounds. For
	 * example, 10 dp at 1.5 gives 15 px.
	 */
	public static int convertDpToPixels(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(metrics.scaledDensity * dp);
	}
}
