package com.zenvavo.common.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transition with depth: the page leaving to the left slides out as usual, while the page
 * coming in from the right stays in place, fading in and growing from MIN_SCALE, as if it came up
 * from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		if (position <= -1 || position >= 1) {
			// off screen
			page.setAlpha(0);
		} else if (position <= 0) {
			// the current page, or the one moving out to the left
			page.setAlpha(1);
			page.setTranslationX(0);
			page.setScaleX(1);
			page.setScaleY(1);
		} else {
			// the page on the right: counter the slide and scale it with the distance
			float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			page.setAlpha(1 - position);
			page.setTranslationX(page.getWidth() * -position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
