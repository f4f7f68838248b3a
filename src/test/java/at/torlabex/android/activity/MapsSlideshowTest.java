/*
 * Drives the app under Robolectric against a test backend that is started before each test. From
 * the main screen's shelf, it opens brochure 7 in a slideshow and checks paging by swipe and by
 * seek bar, pinch zoom, a tap hiding the overlays, and opening at a searched word's page. It also
 * checks the share menu, the shop markers on the brochure map with the shop folder a tap opens,
 * and that a camera pan survives a later layout. Robolectric runs posted work only when asked, so
 * each input helper idles the main looper, and backend data is awaited with TestBackend.until.
 */
package at.torlabex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.fragment.SettingsFragment;
import at.torlabex.android.fragment.ShelfBrochuresTest;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Word;
import at.torlabex.android.tool.Event;
import at.torlabex.android.view.FolderView;
import at.torlabex.android.view.ProductView;
import at.torlabex.android.view.ShelfItemView;
import at.torlabex.android.view.TorlabexLocationMapView;
import at.torlabex.android.view.TouchImageView;
import at.torlabex.testing.TestBackend;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reading a brochure, sharing it and its shops on a map, from the shelf tile of
 * brochure 7 (4 pages, products Coffee on page 2, Chocolate on page 3; shops 900, 901, 905).
 */
@RunWith(RobolectricTestRunner.class)
public class MapsSlideshowTest {

	@Before
	public void setUp() {
		// Runs before every test, so each test opens its shelf against a freshly started backend.
		TestBackend.start();
	}

	/** The main screen as the splash opens it, on the brochure tab with its shelf shown. */
	static MainActivity openShelf() {
		final MainActivity main = ShelfBrochuresTest.openShelf();
		// The shelf loads asynchronously, so this polls until the tile for brochure 7 is shown,
		// passing a limit of 10000 to TestBackend.until.
		TestBackend.until(() -> tile(main, 7) != null, 10000);
		return main;
	}

	/**
	 * Depth-first walk that collects the shown views of the type. Children of a hidden group are
	 * still visited, but none of them passes isShown, because it checks every ancestor.
	 */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && root.isShown()) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The shown tile of the brochure, or null. */
	public static ShelfItemView tile(MainActivity main, long brochureId) {
		// Every shown tile under the shelf view is taken to hold a Brochure, and the first one
		// with the id wins.
		for (ShelfItemView v : views(main.findViewById(R.id.frs_shelfview), ShelfItemView.class)) {
			if (((Brochure) v.getShelfItem()).getId() == brochureId) {
				return v;
			}
		}
		return null;
	}

	/** The slideshow that a click on the view starts. */
	static SlideshowActivity slideshowFrom(MainActivity main, View clicked) {
		clicked.performClick();
		// A click only records the intent under Robolectric, and reading it here also consumes it,
		// so the next call sees the next start.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SlideshowActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is built from the recorded intent and run through setup to the resumed and
		// visible state; idling then runs the work it posted while starting.
		SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return slideshow;
	}

	static String label(SlideshowActivity slideshow) {
		return ((TextView) slideshow.findViewById(R.id.top_bar_label)).getText().toString();
	}

	static int page(SlideshowActivity slideshow) {
		return ((ViewPager) slideshow.findViewById(R.id.view_pager)).getCurrentItem();
	}

	/** A finger drag from right to left over the pager; the test lets the settling scroll run. */
	static void swipeLeft(SlideshowActivity slideshow) {
		ViewPager pager = (ViewPager) slideshow.findViewById(R.id.view_pager);
		float width = pager.getWidth();
		long t = SystemClock.uptimeMillis();
		// With a width of 480, the finger goes down at 384 and moves 28.8 every 10 ms for ten
		// steps, reaching 96 at the up. That is 60% of the width in 110 ms, enough to move to the
		// next page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.8f, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, width * (0.8f - i * 0.06f), 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, width * 0.2f, 100, 0));
		settle(pager);
	}

	/** No renderer draws frames here, so the pager's scroll is stepped as frames would step it. */
	static void settle(ViewPager pager) {
		// 100 steps of 20 ms give 2 seconds of looper time, and each computeScroll advances the
		// pager's scroller as a drawn frame would, until it rests on a page edge.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The image of the pager's current page. */
	static TouchImageView currentImage(SlideshowActivity slideshow) {
		ViewPager pager = (ViewPager) slideshow.findViewById(R.id.view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Once the pager has settled, the current page is the child whose left edge equals the
			// scroll offset. In mid-scroll no child matches and this throws.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return views(pager.getChildAt(i), TouchImageView.class).get(0);
			}
		}
		throw new AssertionError("no current page");
	}

	static float scale(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// MSCALE_X is the horizontal scale of the image matrix, which is compared before and after
		// the pinch.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers spreading apart over the pager's current page. */
	static void pinchOut(SlideshowActivity slideshow) {
		View pager = slideshow.findViewById(R.id.view_pager);
		float x = pager.getWidth() / 2f;
		float y = pager.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone at (x - 60, y - 100).
		pager.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, x, y, 60, 100, 1));
		// POINTER_DOWN with index 1 shifted into the action adds the second finger at (x + 60, y +
		// 100).
		pager.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 60, 100, 2));
		for (int i = 1; i <= 10; i++) {
			// Over ten moves dx grows from 60 to 120 and dy from 100 to 200, so the distance
			// between the fingers doubles.
			pager.dispatchTouchEvent(fingers(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x, y, 60 + i * 6, 100 + i * 10, 2));
		}
		// The second finger lifts first, with its index in the action, and then the last finger
		// lifts with a plain UP and a count of 1.
		pager.dispatchTouchEvent(fingers(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 120, 200, 2));
		pager.dispatchTouchEvent(fingers(t, t + 130, MotionEvent.ACTION_UP, x, y, 120, 200, 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first finger at (x - dx, y - dy), the second one at (x + dx, y + dy). */
	private static MotionEvent fingers(long down, long time, int action, float x, float y, float dx, float dy, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the indices, so the first finger keeps id 0 in both the
			// one-pointer and the two-pointer events, and the gesture sees a single finger
			// throughout.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x - dx : x + dx;
			coords[i].y = i == 0 ? y - dy : y + dy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Precision is 1 on both axes and the other fields are 0.
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A tap on the thumbnail seek bar at its left end, the first page. */
	static void tapSeekBarStart(SlideshowActivity slideshow) {
		View seekBar = slideshow.findViewById(R.id.indicator);
		long t = SystemClock.uptimeMillis();
		// x 0 is the bar's left end and the y is halfway down, which selects the first page.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, seekBar.getHeight() / 2f, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, seekBar.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The top bar button at the given index of the right row: 0 map pin, 1 share. */
	static void clickTopBarRight(SlideshowActivity slideshow, int index) {
		((ViewGroup) slideshow.findViewById(R.id.top_bar_right)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void brochureOpensAtItsPageAndSwipeSeekBarPinchAndTapWork() {
		final MainActivity main = openShelf();

		// a top product preview opens its page
		ShelfBrochuresTest.fragment(main, SettingsFragment.class).getView().findViewById(R.id.settings_top_products).performClick();
		// Opening the top products in the settings fragment loads the product previews, so this
		// waits for Coffee, the page 2 product of brochure 7.
		TestBackend.until(() -> coffee(main) != null, 10000);
		SlideshowActivity slideshow = slideshowFrom(main, coffee(main));
		// The label counts pages from 1 and the pager index counts from 0, so page 2 is item 1.
		assertEquals("Page 2 of 4", label(slideshow));
		// the bar covers only the top of the page
		assertTrue(slideshow.findViewById(R.id.top_bar).getBottom() < slideshow.findViewById(R.id.view_pager).getHeight() / 4);
		assertEquals(1, page(slideshow));

		swipeLeft(slideshow);
		assertEquals(2, page(slideshow));
		assertEquals("Page 3 of 4", label(slideshow));

		tapSeekBarStart(slideshow);
		assertEquals(0, page(slideshow));
		assertEquals("Page 1 of 4", label(slideshow));

		// a pinch zooms the page and locks the pager
		settle((ViewPager) slideshow.findViewById(R.id.view_pager));
		assertTrue(slideshow.isPagerEnabled());
		final TouchImageView image = currentImage(slideshow);
		// The page image loads asynchronously, and the fitted scale is only meaningful once it has
		// a drawable.
		TestBackend.until(() -> image.getDrawable() != null, 10000);
		float fitted = scale(image);
		pinchOut(slideshow);
		// The fingers' distance doubled, so the zoom must exceed 1.5 times the fitted scale.
		assertTrue(scale(image) > fitted * 1.5f);
		assertFalse(slideshow.isPagerEnabled());

		// a tap hides the overlays
		View pager = slideshow.findViewById(R.id.view_pager);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// idleFor one second instead of idle, so work posted with a delay after the tap also runs
		// before the overlays are checked.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, slideshow.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.GONE, slideshow.findViewById(R.id.top_bar).getVisibility());

		// after a word search the tile opens at the word's first page
		Word chocolate = new Word();
		chocolate.setId(102L);
		chocolate.setName("Chocolate");
		chocolate.setSlug("chocolate");
		chocolate.setType(2);
		EventBus.getDefault().post(new Event.SearchEvent(chocolate));
		// The wait ends only when tile 7 is shown again carrying its word pages, so the click
		// below opens the tile with the search applied.
		TestBackend.until(() -> tile(main, 7) != null && ((Brochure) tile(main, 7).getShelfItem()).getWordsPages() != null, 10000);
		slideshow = slideshowFrom(main, tile(main, 7));
		assertEquals("Page 3 of 4", label(slideshow));
		// Chocolate is on the third page, which is pager index 2.
		assertEquals(2, page(slideshow));
		// The default EventBus is shared by the whole process, so the search is cleared and does
		// not stay active afterwards.
		EventBus.getDefault().post(new Event.SearchEvent(null));
	}

	private static ProductView coffee(MainActivity main) {
		for (ProductView v : views(main.findViewById(R.id.frs_shelfview), ProductView.class)) {
			// The product's page counts from 1, as the label does, and 2 is the Coffee page.
			if (((Brochure) v.getItem()).getId() == 7 && v.getProduct().getPage() == 2) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void shareOffersFacebookOrShareSheetWithNameAndLink() {
		MainActivity main = openShelf();
		SlideshowActivity slideshow = slideshowFrom(main, tile(main, 7));
		String link = "http://127.0.0.1:18089/b/7";

		// Index 1 of the top bar's right row is the share button, which opens a menu whose first
		// item is Facebook.
		clickTopBarRight(slideshow, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook", shadowOf(dialog).getItems()[0].toString());
		// Item 1 sends a plain ACTION_SEND intent with the brochure's name as subject and its link
		// as text.
		shadowOf(dialog).clickOnItem(1);
		Intent send = shadowOf(slideshow).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Marktplatz Wochenangebote", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

		// Picking an item closed the menu, so it is opened again to try the Facebook item.
		clickTopBarRight(slideshow, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The latest entry in ShareDialog.shown must carry the same link as its content URL.
		assertEquals(link, ShareDialog.shown.get(ShareDialog.shown.size() - 1).getContentUrl().toString());
	}

	@Test
	public void mapPinShowsAMarkerPerShopOfTheBrochureAndATapShowsTheShop() {
		MainActivity main = openShelf();
		SlideshowActivity slideshow = slideshowFrom(main, tile(main, 7));

		// Index 0 is the map pin, which starts the brochure map with the brochure id as a long
		// extra.
		clickTopBarRight(slideshow, 0);
		Intent intent = shadowOf(slideshow).getNextStartedActivity();
		assertEquals(BrochureMapActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getLongExtra("extraBrochureId", 0));
		BrochureMapActivity mapActivity = Robolectric.buildActivity(BrochureMapActivity.class, intent).setup().get();

		final TorlabexLocationMapView mapView = (TorlabexLocationMapView) mapActivity.findViewById(R.id.fbm_map);
		// The shops arrive asynchronously, so this waits for three markers besides the location
		// marker, one per shop.
		TestBackend.until(() -> shopMarkers(mapView).size() == 3, 10000);
		assertTrue(mapView.getHeight() > mapActivity.findViewById(R.id.top_bar).getHeight());
		// Positions are compared as sets, so marker order does not matter; LatLng equality is
		// exact, so the coordinates must match exactly.
		Set<LatLng> positions = new HashSet<>();
		for (Marker marker : shopMarkers(mapView)) {
			positions.add(marker.getPosition());
		}
		Set<LatLng> shops = new HashSet<>();
		shops.add(new LatLng(48.2090, 16.3720));
		shops.add(new LatLng(48.2150, 16.3800));
		shops.add(new LatLng(48.2500, 16.4500));
		assertEquals(shops, positions);

		GoogleMap map = mapView.getMap();
		for (Marker marker : shopMarkers(mapView)) {
			if (marker.getPosition().equals(new LatLng(48.2090, 16.3720))) {
				map.tapMarker(marker);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The tapped shop's name and two address lines fill the folder.
		FolderView folder = (FolderView) mapActivity.findViewById(R.id.fbm_folder);
		assertTrue(folder.isVisible());
		assertEquals("Marktplatz", text(folder, R.id.title));
		assertEquals("Graben 10", text(folder, R.id.folder_small_shop_address));
		assertEquals("1010 Wien", text(folder, R.id.folder_small_shop_address_sub));
	}

	@Test
	public void shopsArrivingBeforeLayoutLeaveLaterPanningAlone() {
		// The activity is resumed but not made visible, so the shops can arrive while the map has
		// not been laid out yet.
		ActivityController<BrochureMapActivity> controller = Robolectric.buildActivity(BrochureMapActivity.class,
				new Intent().putExtra("extraBrochureId", 7L)).create().start().resume();
		final TorlabexLocationMapView mapView = (TorlabexLocationMapView) controller.get().findViewById(R.id.fbm_map);
		TestBackend.until(() -> shopMarkers(mapView).size() == 3, 10000);
		// A width of 0 shows that the markers really came before any layout.
		assertEquals(0, mapView.getWidth());
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mapView.getWidth() > 0);

		LatLng panned = new LatLng(48.3, 16.5);
		// After layout, a camera move stands in for the user's pan, and a new layout is then
		// requested.
		mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(panned));
		mapView.requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// The later layout must leave the panned target in place instead of moving the camera back
		// to the shops.
		assertEquals(panned, mapView.getMap().getCameraPosition().target);
	}

	public static List<Marker> shopMarkers(TorlabexLocationMapView mapView) {
		List<Marker> markers = new ArrayList<>();
		for (Marker marker : mapView.getMap().getMarkers()) {
			// The location marker is left out, so only the shop markers are counted and compared.
			if (!mapView.isLocationMarker(marker)) {
				markers.add(marker);
			}
		}
		return markers;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
