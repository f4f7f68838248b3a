package at.torlabex.android.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.torlabex.android.BuildConstants;
import at.torlabex.android.R;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.activity.StartMainTest;
import at.torlabex.android.adapter.ShelfAdapter;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;
import at.torlabex.android.model.Word;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Preferences;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The brochure shelf and its settings, from the main screen's brochure tab. Served data:
 * Food 7, 8, 11 (scores 10, 5, 1; newest 8), Electronics 9, Fashion 10.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfBrochuresTest {

	@Before
	public void setUp() {
		TestBackend.start();
	}

	/** The settings live on in the process's preferences: back to the defaults for the next tests. */
	@After
	public void resetSettings() {
		Preferences preferences = Preferences.getInstance(App.getInstance());
		preferences.set("settings.brochure.sort", "top");
		preferences.set("settings.topproducts", false);
		preferences.putIterables("filter.brochure.checked", new ArrayList<Long>());
	}

	/** The main screen as the splash opens it, on the brochure tab with its shelf loaded. */
	public static MainActivity openShelf() {
		Intent next = StartMainTest.throughSplash(new Intent());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.nav_bar_flyer).performClick();
		TestBackend.until(() -> !shelf(main).isEmpty(), 10000);
		return main;
	}

	public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not attached");
	}

	/** The rows shown, e.g. "Food[7, 8] Fashion[10]". */
	public static String shelf(MainActivity main) {
		ListView list = (ListView) fragment(main, BrochuresFragment.class).getView().findViewById(R.id.frs_shelfview);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			ShelfRow row = (ShelfRow) list.getAdapter().getItem(i);
			rows.append(rows.length() == 0 ? "" : " ").append(row.getSectorName()).append(ids(row.getItems()));
		}
		return rows.toString();
	}

	private static List<Long> ids(List<? extends ShelfItem> items) {
		List<Long> ids = new ArrayList<>();
		for (ShelfItem item : items) {
			ids.add(((Brochure) item).getId());
		}
		return ids;
	}

	/** Waits for the next shelf after a change that reloads it. */
	public static String reloaded(final MainActivity main) {
		TestBackend.until(() -> !shelf(main).isEmpty(), 10000);
		return shelf(main);
	}

	private static View settings(MainActivity main, int id) {
		return fragment(main, SettingsFragment.class).getView().findViewById(id);
	}

	private static View panel(MainActivity main, int id) {
		return fragment(main, BrochuresFragment.class).getView().findViewById(id);
	}

	@Test
	public void shelfShowsARowPerSectorAndFollowsSortAndSectorSettings() {
		MainActivity main = openShelf();
		assertEquals("Food[7, 8, 11] Electronics[9] Fashion[10]", shelf(main));

		settings(main, R.id.sort_left).performClick();
		assertEquals("Food[8, 7, 11] Electronics[9] Fashion[10]", reloaded(main));

		ListView sectors = (ListView) settings(main, R.id.settings_filter_list);
		sectors.performItemClick(null, 1, 1);
		assertEquals("Food[8, 7, 11] Fashion[10]", reloaded(main));

		settings(main, R.id.settings_select_all).performClick();
		assertEquals("Food[8, 7, 11] Electronics[9] Fashion[10]", reloaded(main));

		// top products: the first tile shows its first product and price
		settings(main, R.id.settings_top_products).performClick();
		layOut(main);
		assertEquals(View.VISIBLE, panel(main, R.id.item_shelf_item_product_1).getVisibility());
		assertEquals("Coffee Bio 250 g 5.49 €", ((TextView) panel(main, R.id.product_title)).getText() + " "
				+ ((TextView) panel(main, R.id.product_price)).getText());

		// the shelf adapter's own switch reaches the rows already built
		ListView list = (ListView) panel(main, R.id.frs_shelfview);
		((ShelfAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).setShowProducts(false);
		layOut(main);
		layOut(main);
		assertEquals(View.GONE, panel(main, R.id.item_shelf_item_product_1).getVisibility());
	}

	private static void layOut(MainActivity main) {
		View screen = main.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
	}

	@Test
	public void rowsFollowTheSavedSectorOrderAndDropItemsWithoutSector() {
		MainActivity main = openShelf();
		Preferences.getInstance(main).putIterables("filter.brochure.checked", Arrays.asList(3L, 1L));
		List<Brochure> items = Arrays.asList(brochure(1, 10), brochure(2, 30), brochure(3, 99), brochure(4, 11),
				brochure(5, 20));
		StringBuilder rows = new StringBuilder();
		for (ShelfRow row : fragment(main, BrochuresFragment.class).createShelfData(items)) {
			rows.append(row.getSectorName()).append(ids(row.getItems()));
		}
		assertEquals("Fashion[2]Food[1, 4]", rows.toString());
	}

	private static Word word(long id, String slug, int type) {
		Word word = new Word();
		word.setId(id);
		word.setName(slug);
		word.setSlug(slug);
		word.setType(type);
		return word;
	}

	private static Brochure brochure(long id, long merchantId) {
		Brochure brochure = new Brochure();
		brochure.setId(id);
		brochure.setMerchantId(merchantId);
		return brochure;
	}

	@Test
	public void emptyAnswerShowsEmptyPanelAndFailureARetryThatReloads() {
		final MainActivity main = openShelf();

		// a word that no brochure holds, then a shop word that names no known shop
		EventBus.getDefault().post(new Event.SearchEvent(word(401, "drinks", 1)));
		TestBackend.until(() -> panel(main, R.id.loading_empty).getVisibility() == View.VISIBLE, 10000);
		assertEquals("", shelf(main));
		EventBus.getDefault().post(new Event.SearchEvent(null));
		reloaded(main);
		EventBus.getDefault().post(new Event.SearchEvent(word(399, "closed-shop", 4)));
		assertEquals(View.VISIBLE, panel(main, R.id.loading_empty).getVisibility());
		assertEquals(View.GONE, panel(main, R.id.loading_container).getVisibility());
		EventBus.getDefault().post(new Event.SearchEvent(null));
		reloaded(main);

		String server = BuildConstants.SERVER_URL;
		try {
			// an address the server refuses at once (a dead port has the client retry for seconds)
			BuildConstants.SERVER_URL = server + "missing/";
			// a place not asked for before, so no cached answer stands in
			EventBus.getDefault().post(new Event.LocationChangeEvent(new LatLng(47 + Math.random(), 15)));
			TestBackend.until(() -> panel(main, R.id.loading_and_retry_container).getVisibility() == View.VISIBLE, 30000);
		} finally {
			BuildConstants.SERVER_URL = server;
		}
		// earlier tests' screens, still subscribed to the events, may have a load of the same request with the
		// old address in flight, which the retry then shares: retry until the shelf is back
		TestBackend.until(() -> {
			if (panel(main, R.id.loading_and_retry_container).getVisibility() == View.VISIBLE) {
				panel(main, R.id.loading_retry_button).performClick();
			}
			return !shelf(main).isEmpty();
		}, 10000);
		assertEquals("Food[7, 8, 11] Electronics[9] Fashion[10]", shelf(main));
		assertEquals(View.GONE, panel(main, R.id.loading_and_retry_container).getVisibility());
	}
}
