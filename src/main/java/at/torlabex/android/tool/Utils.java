/*
 * Helpers that format a distance for display and build Universal Image Loader options that round
 * the corners of images.
 */
package at.torlabex.android.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import at.torlabex.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zenvavo.common.util.BitmapUtils;

public class Utils extends com.zenvavo.common.util.Utils {

	public static String getReadableDistance(Context context, double distance) {
		Resources res = context.getResources();
		String readable;
		// The distance is taken as kilometres. Below 1 it is shown in whole metres, cut off rather
		// than rounded (0.4567 becomes 456). From 1 upward the double goes to the km format string
		// as is.
		if (distance < 1) {
			readable = res.getString(R.string.readable_distance_m, (int) (distance * 1000));
		} else
			readable = res.getString(R.string.readable_distance_km, distance);
		return readable;
	}
	
	public static DisplayImageOptions getRoundedCornersImageOptions(final int radius) {
		// Images are cached in memory and on disk, scaled exactly and cleared from the view before
		// loading. The rounding runs as a pre-processor, which Universal Image Loader applies
		// before the memory cache, so cached bitmaps are already rounded with the given radius.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SimpleBitmapDisplayer()).resetViewBeforeLoading(true).preProcessor(new BitmapProcessor() {

					@Override
					public Bitmap process(Bitmap bmp) {
						return BitmapUtils.createRoundedCornerBitmap(bmp, radius);
					}
				})
				.build();
	}
}
