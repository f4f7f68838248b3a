/*
 * Tests three slideshow widgets in Robolectric. For ThumbIndicatorBar, it reads the sampled
 * thumbnail list through reflection on the private pageUrls field. For ThumbIndicator, it checks
 * the progress after the data is replaced. For EnableDisableViewPager, it checks that the pager
 * does not scroll once disabled. The pages helper builds the labels "page 1" to "page n", which
 * serve as the page URLs so that each sampled entry shows which page it came from.
 */
package at.torlabex.android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The slideshow's views: the thumbnail row samples long brochures, the thumb indicator starts at
 * the page given, and a disabled pager does not swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsThumbIndicatorBarTest {

	@Test
	public void longBrochuresShowFifteenDifferentPagesFromFirstToLast() throws Exception {
		// 16, 27 and 60 pages all exceed 15, so each case must pick 15 distinct pages that include
		// the first and the last. For 60 pages this means skipping most pages in between.
		for (int pageCount : new int[] {16, 27, 60}) {
			ThumbIndicatorBar bar = new ThumbIndicatorBar(RuntimeEnvironment.getApplication());
			bar.setData(pages(pageCount));

			// pageUrls is private, so reflection is the only way to see which pages were sampled.
			// Renaming the field breaks this lookup at runtime, not at compile time.
			Field field = ThumbIndicatorBar.class.getDeclaredField("pageUrls");
			field.setAccessible(true);
			List<?> shown = (List<?>) field.get(bar);
			assertEquals(15, bar.getChildCount());
			assertEquals(15, new HashSet<Object>(shown).size());
			assertEquals("page 1", shown.get(0));
			assertEquals("page " + pageCount, shown.get(14));
		}
	}

	@Test
	public void indicatorStartsAtTheGivenPageOfANewLongerList() {
		ThumbIndicator indicator = new ThumbIndicator(RuntimeEnvironment.getApplication());
		indicator.setData(pages(5), 2);
		// Page 20 does not exist in the first list of 5 pages, so a progress of 20 can only come
		// from the new 30-page list taking effect together with its start page.
		indicator.setData(pages(30), 20);
		assertEquals(20, indicator.getProgress());
	}

	private static List<String> pages(int count) {
		List<String> pages = new ArrayList<>();
		for (int page = 1; page <= count; page++) {
			pages.add("page " + page);
		}
		return pages;
	}

	@Test
	public void disabledPagerDoesNotSwipe() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnableDisableViewPager pager = new EnableDisableViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		activity.setContentView(pager);
		// The pager is measured and laid out at 480 by 800 so that it has a width to scroll over.
		// Without a layout, a scroll of 0 would prove nothing.
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 800);

		pager.disable();
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves of 60 px each drag 300 px to the left, from x 400 to x 100, which is far
			// enough to swipe. A scrollX of 0 therefore means the disabled pager ignored the drag.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 60, 100, 0));
		}
		assertEquals(0, pager.getScrollX());
	}
}
