package at.torlabex.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EnableDisableViewPager extends ViewPager {

	/**
	 * This flag is kept apart from the View's enabled state, and isEnabled reports it instead.
	 */
	private boolean isEnabled;

	public EnableDisableViewPager(Context context) {
		super(context);
		isEnabled = true;
	}

	public EnableDisableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		isEnabled = true;
	}

	public void enable() {
		isEnabled = true;
	}

	public void disable() {
		isEnabled = false;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, the pager never intercepts, so touches reach the child views. An
		// IllegalArgumentException from the pager is treated as no interception.
		if (isEnabled)
			try {
				return super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException ex) {
				// ignore and don't intercept
				return false;
			}
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, the pager leaves the touch unhandled and does not swipe. Once the pager
		// handles a touch, its parents are asked not to intercept the rest of it.
		if (!isEnabled)
			return false;
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

	public boolean onTouchEvent(MotionEvent event, boolean intercept) {
		// Lets the caller choose whether parents may still intercept.
		requestDisallowInterceptTouchEvent(!intercept);
		return super.onTouchEvent(event);
	}
}
