package at.torlabex.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom and pan. Scale 1 is the image fitted into the view; zoom goes up to
 * MAX_SCALE. A pan that runs into the left or right image edge asks the listener to unlock
 * scrolling, so the page pager can take the gesture over.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private Matrix matrix = new Matrix();
	private float scale = 1f;
	private boolean touchEnabled = true;
	private float lastX;
	private float lastY;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private OnScaleChangedListener listener;

	public interface OnScaleChangedListener {
		public void onScaleChanged(float scale);

		public void lockScroll(MotionEvent event);

		public void unlockScroll(MotionEvent event);

		public void onSingleTap();
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (listener != null) {
					listener.onScaleChanged(scale);
				}
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onSingleTap();
				}
				return true;
			}
		});
	}

	public void setOnScaleChangedListener(OnScaleChangedListener listener) {
		this.listener = listener;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	/**
	 * Fits the whole image into the view, centred, and resets the zoom to 1.
	 */
	public void fitToScreen() {
		Drawable drawable = getDrawable();
		scale = 1f;
		matrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToScreen();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				if (scale > 1f && listener != null) {
					listener.lockScroll(event);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (listener != null) {
					listener.lockScroll(event);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// the pan goes on with the finger that stays
				int staying = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(staying);
				lastY = event.getY(staying);
				break;

			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
					float dx = event.getX() - lastX;
					float dy = event.getY() - lastY;
					RectF before = getImageRect();
					matrix.postTranslate(dx, dy);
					keepInside();
					// the image did not follow a sideways drag: it stands at its edge
					if (Math.abs(dx) > Math.abs(dy) && getImageRect().left == before.left && listener != null) {
						listener.unlockScroll(event);
					}
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		return true;
	}

	private RectF getImageRect() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(),
				drawable == null ? 0 : drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * Moves the image back so that it covers the view where it is larger than the view and stays
	 * centred where it is smaller.
	 */
	private void keepInside() {
		RectF rect = getImageRect();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
