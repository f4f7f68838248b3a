/*
 * Drives the word search under Robolectric against the test backend. Typing fills a sectioned
 * list, two buttons in the search screen narrow it, and a tapped word is returned as the activity
 * result. The first test feeds that result back into the main screen, then checks the shelf, the
 * top bar label and the map markers, both while the search holds and after it is cancelled. The
 * second test shows that the tapped word survives a filter change made before the delayed finish.
 * The helpers words and markers flatten the UI into strings, so each state is checked with one
 * assertEquals.
 */
package at.torlabex.android.activity;

import static at.torlabex.android.fragment.ShelfBrochuresTest.fragment;
import static at.torlabex.android.fragment.ShelfBrochuresTest.openShelf;
import static at.torlabex.android.fragment.ShelfBrochuresTest.reloaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.adapter.SearchAdapter;
import at.torlabex.android.fragment.SettingsFragment;
import at.torlabex.android.fragment.ShopFragment;
import at.torlabex.android.model.Word;
import at.torlabex.android.view.SectionListView;
import at.torlabex.testing.TestBackend;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The word search: started from the left menu, it narrows the shelf (tab 0) and the shop map
 * (tab 1) until the top bar's clear. Served words for "mi": the product Milk and the producer
 * Bergbauer Milch, which stands in brochures 7 and 11 of merchant 10 (shops 900, 901, 905).
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSearchTest {

	@Before
	public void setUp() {
		// Started before every test, because the searches and reloads below poll for its replies.
		TestBackend.start();
	}

	/** The list as shown, e.g. "Products (1): Milk | Producers (1): Bergbauer Milch". */
	private static String words(SearchActivity search) {
		SearchAdapter adapter = (SearchAdapter) ((SectionListView) search.findViewById(R.id.list)).getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			int section = adapter.getSectionForPosition(i);
			// A header goes only at the first position of each section, so every section name
			// appears once. The i == 0 check drops the separator before the very first header. For
			// example, Milk at 0 in section 0 and the producer at 1 in section 1 give two headers.
			if (adapter.getPositionForSection(section) == i) {
				out.append(i == 0 ? "" : " | ").append(adapter.getSections()[section]).append(":");
			}
			// Every row is cast to Word, so this helper fails if the adapter ever holds another
			// item type.
			out.append(" ").append(((Word) adapter.getItem(i)).getName());
		}
		return out.toString();
	}

	/** Positions of the markers on tab 1: the shops and the current place (48.208174, 16.373819). */
	private static Set<String> markers(MainActivity main) {
		// The TreeSet sorts the position strings, so toString gives one fixed order whatever order
		// the map returns its markers in. For example, "48.206,16.37" sorts before
		// "48.208174,16.373819".
		Set<String> positions = new TreeSet<>();
		MapView map = (MapView) fragment(main, ShopFragment.class).getView().findViewById(R.id.map);
		for (Marker marker : map.getMap().getMarkers()) {
			positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		return positions;
	}

	private static void assertMarkers(final String expected, final MainActivity main) {
		try {
			// Polls with a limit of 10000 until the sorted markers match. If the wait ends in an
			// AssertionError, assertEquals runs once more so the failure shows the expected and
			// actual sets rather than a bare timeout.
			TestBackend.until(() -> markers(main).toString().equals(expected), 10000);
		} catch (AssertionError timeout) {
			assertEquals(expected, markers(main).toString());
		}
	}

	@Test
	public void wordNarrowsShelfAndShopMapUntilCleared() {
		final MainActivity main = openShelf();
		fragment(main, SettingsFragment.class).getView().findViewById(R.id.settings_search).performClick();
		// The search is started for a result, and the request is kept so its intent can carry the
		// result back to the main screen below.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();

		((EditText) search.findViewById(R.id.input)).setText("mi");
		// The list fills asynchronously, so the test waits until it is non-empty before comparing
		// it.
		TestBackend.until(() -> !words(search).isEmpty(), 10000);
		assertEquals("Products (1): Milk | Producers (1): Bergbauer Milch", words(search));
		// Toggling by result: after the date button only the producer is listed, after the
		// restaurants button only the product, and a second press of the restaurants button brings
		// both back.
		search.findViewById(R.id.search_btn_date).performClick();
		assertEquals("Producers (1): Bergbauer Milch", words(search));
		search.findViewById(R.id.search_btn_restaurants).performClick();
		assertEquals("Products (1): Milk", words(search));
		search.findViewById(R.id.search_btn_restaurants).performClick();
		assertEquals("Products (1): Milk | Producers (1): Bergbauer Milch", words(search));

		SectionListView list = (SectionListView) search.findViewById(R.id.list);
		// Position 1 is the producer row, since the full list is Milk at 0, then the producer.
		list.performItemClick(null, 1, 1);
		// The finish runs after a delay, so the main looper is advanced one second before checking
		// isFinishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// Robolectric does not deliver the result by itself, so it is handed to the main screen
		// with the original request intent.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		assertEquals("Food[7, 11]", reloaded(main));
		assertEquals("Bergbauer Milch", ((TextView) main.findViewById(R.id.top_bar_search_label)).getText().toString());
		main.findViewById(R.id.nav_bar_map).performClick();
		// Four positions: the current place plus three shops of the producer's merchant, including
		// 48.25,16.45.
		assertMarkers("[48.208174,16.373819, 48.209,16.372, 48.215,16.38, 48.25,16.45]", main);

		main.findViewById(R.id.top_bar_search_cancel).performClick();
		// Once the top bar search is cancelled, 48.25,16.45 drops out and 48.206,16.37 appears, so
		// the map again shows the shops around the place rather than the merchant's.
		assertMarkers("[48.206,16.37, 48.208174,16.373819, 48.209,16.372, 48.215,16.38]", main);
		main.findViewById(R.id.nav_bar_flyer).performClick();
		assertEquals("Food[7, 8, 11] Electronics[9] Fashion[10]", reloaded(main));
	}

	@Test
	public void tappedWordIsReturnedThoughTheFilterChangesDuringTheDelay() {
		// Built without a request intent, since only the result of the search screen itself is
		// checked here.
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.input)).setText("mi");
		TestBackend.until(() -> !words(search).isEmpty(), 10000);

		((SectionListView) search.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// The filter changes after Milk at position 0 was tapped but before the delayed finish, so
		// Milk is no longer listed when the result is set.
		search.findViewById(R.id.search_btn_date).performClick();
		assertEquals("Producers (1): Bergbauer Milch", words(search));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals("Milk", ((Word) shadowOf(search).getResultIntent().getSerializableExtra("word")).getName());
	}
}
