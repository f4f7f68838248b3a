/*
 * Shows one zoomable slideshow image and keeps the host activity's pager in step with zooming. The
 * image URL goes from newInstance through the arguments bundle into onViewCreated, which starts an
 * asynchronous load that toggles the progress bar and fits the image when it succeeds. Scale
 * callbacks switch paging off while zoomed and back on near scale 1, and inScale together with
 * currentUnlockCount decides when an unlock request really re-enables the pager. Touch stays off
 * until updateScale is called, and reset turns it off again.
 */
package at.torlabex.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import at.torlabex.android.R;
import at.torlabex.android.activity.SlideshowActivity;
import at.torlabex.android.view.TouchImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class SlideshowItemFragment extends Fragment implements TouchImageView.OnScaleChangedListener {

	private TouchImageView imageView;
	private String image;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private ProgressBar progressBar;
	
	private boolean inScale;
	/**
	 * Counts unlock requests swallowed while zoomed; it only ever holds 0 or 1, because a
	 * swallowed request raises it to 1 and the next request resets it.
	 */
	private int currentUnlockCount = 0;

	public static SlideshowItemFragment newInstance(String imageUrl) {
		Bundle args = new Bundle();
		args.putString("uri", imageUrl);
		SlideshowItemFragment fragment = new SlideshowItemFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public SlideshowItemFragment() {
		this.inScale = false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pages are cached on disk but not in memory and decoded with power-of-two downsampling;
		// the view is cleared before each load so no earlier bitmap shows while the new one
		// arrives.
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new SimpleBitmapDisplayer())
				.resetViewBeforeLoading(true).build();
		
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_slideshow_item, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The key must match the one newInstance writes; a fragment created without those
		// arguments fails here.
		image = getArguments().getString("uri");
		progressBar = (ProgressBar) view.findViewById(R.id.slideshow_progress_bar);
		imageView = (TouchImageView) view.findViewById(R.id.slideshow_content);
		imageView.setOnScaleChangedListener(this);
		// Touch handling starts disabled; updateScale turns it on.
		imageView.setTouchEnabled(false);
		
		imageLoader.displayImage(image, imageView, imageOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
				// The view stays disabled while loading; every terminal callback below hides the
				// bar and enables it again, but only success calls fitToScreen.
				view.setEnabled(false);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				progressBar.setVisibility(View.GONE);
				view.setEnabled(true);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
				view.setEnabled(true);
				imageView.fitToScreen();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressBar.setVisibility(View.GONE);
				view.setEnabled(true);
			}
		});
	}

	@Override
	public void onScaleChanged(float scale) {
		// A scale up to 1.02 counts as unzoomed: 1.01 hands paging back to the pager and snaps the
		// image to fit, while 1.5 locks the pager so drags pan the image.
		if (scale <= 1.02f) {
			getSlideshowActivity().enableViewPager();
			imageView.fitToScreen();
			this.inScale = false;
		} else {
			getSlideshowActivity().disableViewPager();
			this.inScale = true;
		}
	}
	
	public void updateScale() {
		if (imageView != null) {
			imageView.setTouchEnabled(true);
		}
	}
	
	public void reset() {
		if (imageView != null) {
			imageView.setTouchEnabled(false);
			getSlideshowActivity().enableViewPager();
			imageView.fitToScreen();
		}
	}
	
	@Override
	public void lockScroll(MotionEvent event) {
		// stop swipe events
		getSlideshowActivity().disableViewPager();
	}
	
	/**
	 * While zoomed, the first unlock request is swallowed and the second goes through (count 0 to
	 * 1, then reset to 0 and unlock); when not zoomed, every request goes through.
	 */
	@Override
	public void unlockScroll(MotionEvent event) {
		// get current activity instance
		SlideshowActivity activity = getSlideshowActivity();
		
		// check if we can unlock the scrolling or if it is locked due to the events from the scale event
		if (inScale && currentUnlockCount <= 0) {
			// don't unlock event
			currentUnlockCount += 1;
		} else {
			// unlocked scrolling after the scale resets the unlocked count
			currentUnlockCount = 0;
					
			// check if scrolling is still locked
			if (!activity.isPagerEnabled()) {
				// create fake motion event
				MotionEvent fakeEvent = MotionEvent.obtain(event);
				// The copy becomes a down event so the re-enabled pager takes it as the start of a
				// gesture; it is recycled after propagation because obtain handed this method a
				// pooled event to release.
				fakeEvent.setAction(MotionEvent.ACTION_DOWN);
				
				// unlock scrolling
				activity.enableViewPager();
				
				// propagate new event
				activity.propagateEvent(fakeEvent, inScale);
				
				// recycle fake event
				fakeEvent.recycle();
			}
		}
	}
	
	/**
	 * Assumes the host is a SlideshowActivity; any other host makes the cast throw.
	 */
	private SlideshowActivity getSlideshowActivity() {
		return (SlideshowActivity) getActivity();
	}
	
	@Override
	public void onSingleTap() {
		// toggle overlay
		getSlideshowActivity().toggleOverlay();
	}
}
