/*
 * A SeekBar whose progress is a page index into a list of URLs and whose thumb shows that page's
 * image. setData sets the range, the progress and the first thumb, then registers the bar as its
 * own change listener. Each later progress change loads that page's image asynchronously and swaps
 * the thumb once loading completes, but only if the bar still shows that page. Only changes made
 * by the user reach the external listener. onMeasure sizes the bar with the thumbnail width,
 * margins and MAX_ITEMS cap that ThumbIndicatorBar uses for its row.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import at.torlabex.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class ThumbIndicator extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	private List<String> pageUrls;

	/**
	 * One set of options serves every thumb load, with wait_image shown while loading and on
	 * failure.
	 */
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	private OnIndicatorChangeListener listener;

	public ThumbIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ThumbIndicator(Context context) {
		super(context);
		init();
	}

	private void init() {
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SimpleBitmapDisplayer())
				.resetViewBeforeLoading(true)
				.showStubImage(R.drawable.wait_image)
				.showImageOnFail(R.drawable.wait_image)
				.build();
		imageLoader = ImageLoader.getInstance();
	}

	public void setData(List<String> pageUrls, int initialPageIndex) {
		this.pageUrls = pageUrls;
		// The range runs over list indices: 10 URLs give 0 to 9. It is set first, so the
		// progress is not clamped to the previous range.
		setMax(pageUrls.size() - 1);
		setProgress(initialPageIndex);
		// On the first call the change listener isn't registered yet, so the initial thumb is
		// requested directly here.
		setThumbForPage(initialPageIndex);
		setOnSeekBarChangeListener(this);
	}

	public void setOnIndicatorChangeListener(OnIndicatorChangeListener listener) {
		this.listener = listener;
	}

	public interface OnIndicatorChangeListener {
		public void onIndicatorChange(int page);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		setThumbForPage(progress);
		// Calls to setProgress from code pass fromUser as false, so setData never notifies the
		// external listener.
		if(listener != null && fromUser){
			listener.onIndicatorChange(progress);
		}
	}

	private void setThumbForPage(final int page){
		int itemWidth = getResources().getDimensionPixelSize(R.dimen.thumb_indicator_image_width);
		// Loads into a bitmap instead of a view, so the result only arrives through
		// onLoadingComplete below.
		imageLoader.loadImage(pageUrls.get(page), new ImageSize(itemWidth, 0), imageOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				//make sure the image for the correct thumb is set!
				if(page == ThumbIndicator.this.getProgress()){
					// Loads can finish out of order, so an image for a page the user has already
					// left is dropped instead of replacing the current thumb.
					ThumbIndicator.this.setThumb(new BitmapDrawable(getResources(), loadedImage));
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (pageUrls == null) {
			// Until setData has run, the bar measures like a plain SeekBar.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int itemCount = Math.min(pageUrls.size(), ThumbIndicatorBar.MAX_ITEMS);
			// With a thumb width of 40, a margin of 2, padding of 10 and 20 pages, itemCount is
			// capped at 15 and the width is (40 + 4) * 15 + 10 = 670. The height is taken from the
			// spec's size whatever its mode.
			int width = (getResources().getDimensionPixelSize(R.dimen.thumb_thumb_width) + 2 * getResources().getDimensionPixelSize(R.dimen.thumb_thumb_margin)) * itemCount + getResources().getDimensionPixelSize(R.dimen.thumb_view_padding);
			setMeasuredDimension(width, height);
		}
	}

}
