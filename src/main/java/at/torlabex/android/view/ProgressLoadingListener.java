package at.torlabex.android.view;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Shows a progress view while an image loads and hides it when that load finishes, fails or is
 * cancelled. The view is tagged with the URI at the start, and only a load whose URI still matches
 * the tag may hide it. So when one progress view serves load A and then load B, a late end of A
 * leaves B's progress showing.
 */
public class ProgressLoadingListener implements ImageLoadingListener {

	private View progress;

	public ProgressLoadingListener(View progress) {
		this.progress = progress;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		progress.setTag(imageUri);
		progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (progress.getTag().equals(imageUri)) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (progress.getTag().equals(imageUri)) {
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if (progress.getTag().equals(imageUri)) {
			progress.setVisibility(View.GONE);
		}
	}

}
