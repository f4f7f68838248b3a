/*
 * A row of up to MAX_ITEMS thumbnail images for a list of pages. setData keeps every URL when they
 * fit under the cap; otherwise it keeps the first page and samples the rest evenly. It then adds
 * one fixed-width ImageView per kept URL and asks the shared ImageLoader to fill each one 500 ms
 * later. ThumbIndicator reads MAX_ITEMS and the same size dimensions to match its width to this
 * row.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.torlabex.android.R;

import com.google.common.collect.Lists;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ThumbIndicatorBar extends LinearLayout {

	/**
	 * ThumbIndicator.onMeasure reads this cap too, so both views count the same number of
	 * thumbnails.
	 */
	public static int MAX_ITEMS = 15;
	private ArrayList<String> pageUrls;

	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	public ThumbIndicatorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ThumbIndicatorBar(Context context) {
		super(context);
		init();
	}

	private void init() {
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SimpleBitmapDisplayer())
				.showStubImage(R.drawable.brochure_shelf_preview)
				.showImageOnFail(R.drawable.brochure_shelf_preview)
				.resetViewBeforeLoading(true)
				.build();
		imageLoader = ImageLoader.getInstance();
	}

	public void setData(List<String> pageUrls) {
		int totalItems = pageUrls.size();
		if (totalItems <= MAX_ITEMS) {
			// A copy, so later changes to the caller's list don't affect the bar.
			this.pageUrls = Lists.newArrayList(pageUrls);
		} else {
			// keep the first page and sample the rest evenly
			this.pageUrls = Lists.newArrayList();
			this.pageUrls.add(pageUrls.get(0));
			for (int i = 1; i < MAX_ITEMS; i++) {
				// Example: 30 pages give ceil(i * 30 / 14.0 - 1), so i = 1 picks index 2 and i = 14
				// picks index 29. The last sample is always the last page.
				this.pageUrls.add(pageUrls.get((int) Math.ceil(i * totalItems / (double) (MAX_ITEMS - 1) - 1)));
			}
		}
		final int width = getResources().getDimensionPixelSize(R.dimen.thumb_thumb_width);
		// One LayoutParams instance is shared by every thumb: a fixed width with equal left and
		// right margins, the same sizes ThumbIndicator uses in its width formula.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.thumb_thumb_margin);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.thumb_thumb_margin);
		for (final String url : this.pageUrls) {
			final ImageView thumb = new ImageView(getContext());
			thumb.setLayoutParams(params);
			addView(thumb);
			// Each load is queued on its thumb view with a 500 ms delay. The Runnable captures the
			// final url and thumb of this loop pass.
			thumb.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageLoader.displayImage(url, thumb, imageOptions);
				}
			}, 500L);
		}
	}

}
