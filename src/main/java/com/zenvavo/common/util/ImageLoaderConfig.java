/*
 * Configures the global ImageLoader singleton once, before it is used. The default display options
 * cache in memory and on disc, reset the view before loading and downsample by powers of two. The
 * memory cache is sized from the VM heap limit.
 */
package com.zenvavo.common.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class ImageLoaderConfig {
	public static final void initialize(Context ctx) {

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new SimpleBitmapDisplayer())
                .build();


		// Get max. available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in mb.
		double maxMemory = (Runtime.getRuntime().maxMemory()) / 1048576L;

		// value is specified in percent
		int maxCache = (int) Math.round(Math.min(20, (maxMemory / 8)));

        // maxMemory() / 1048576L is long division, so the value is whole megabytes. A 64 MB heap
        // gives 64 / 8 = 8, which is passed as memoryCacheSizePercentage 8. A 256 MB heap gives
        // 32, which is capped to 20.
        Logger.d("MaxMemory: " + maxMemory + " mb");
        Logger.d("CacheSize: " + maxCache + " mb");
        //initialize the image loader with the default options
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                .defaultDisplayImageOptions(defaultOptions)
                .discCacheFileCount(100)
                .memoryCacheSizePercentage(maxCache)
                .build();

		// The configuration applies to the process-wide ImageLoader instance.
		ImageLoader.getInstance().init(config);
	}
}
