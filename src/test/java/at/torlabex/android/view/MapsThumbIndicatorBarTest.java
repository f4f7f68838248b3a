package at.torlabex.android.view;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The slideshow's thumbnail row samples long brochures.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsThumbIndicatorBarTest {

	@Test
	public void longBrochuresShowFifteenDifferentPagesFromFirstToLast() throws Exception {
		for (int pageCount : new int[] {16, 27, 60}) {
			List<String> pages = new ArrayList<>();
			for (int page = 1; page <= pageCount; page++) {
				pages.add("page " + page);
			}
			ThumbIndicatorBar bar = new ThumbIndicatorBar(RuntimeEnvironment.getApplication());
			bar.setData(pages);

			Field field = ThumbIndicatorBar.class.getDeclaredField("pageUrls");
			field.setAccessible(true);
			List<?> shown = (List<?>) field.get(bar);
			assertEquals(15, bar.getChildCount());
			assertEquals(15, new HashSet<Object>(shown).size());
			assertEquals("page 1", shown.get(0));
			assertEquals("page " + pageCount, shown.get(14));
		}
	}
}
