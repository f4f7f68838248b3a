/*
 * Exercises the location choice in the main screen's right menu and its history list. A place
 * picked in LocationSearchActivity, a position fix turned into an address by the fragment's
 * Geocoder, and a tap on a history row each move the map and reload the shop markers. Those
 * markers are compared as sets built by the MapsShopMapTest helpers. Another test checks that a
 * place-details failure arriving after the main screen is destroyed shows no dialog. The last test
 * checks that the history kept in preferences is capped at the newest twenty places.
 */
package at.torlabex.android.fragment;

import static at.torlabex.android.fragment.MapsShopMapTest.mapView;
import static at.torlabex.android.fragment.MapsShopMapTest.markers;
import static at.torlabex.android.fragment.MapsShopMapTest.SHOP_901;
import static at.torlabex.android.fragment.MapsShopMapTest.SHOP_905;
import static at.torlabex.android.fragment.ShelfBrochuresTest.fragment;
import static at.torlabex.android.fragment.MapsShopMapTest.openMap;
import static at.torlabex.android.fragment.MapsShopMapTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import at.torlabex.android.R;
import at.torlabex.android.activity.LocationSearchActivity;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.activity.MapsSlideshowTest;
import at.torlabex.android.adapter.LocationHistoryAdapter;
import at.torlabex.android.model.LocationAddress;
import at.torlabex.android.view.SectionListView;
import at.torlabex.android.view.ShelfItemView;
import at.torlabex.testing.TestBackend;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The location choice in the right menu, from the main screen's map tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsLocationTest {

	/**
	 * The searched place. The camera target is compared with this value by equality, so the search
	 * must return exactly these coordinates.
	 */
	private static final LatLng PRATERSTERN = new LatLng(48.218250, 16.392160);

	@Before
	public void setUp() {
		TestBackend.start();
	}

	@Test
	public void searchedPlaceCurrentPositionAndHistoryRowMoveTheLocationAndReloadTheTabs() throws Exception {
		final MainActivity main = openMap();
		LocationFragment location = fragment(main, LocationFragment.class);
		SectionListView list = (SectionListView) location.getView().findViewById(R.id.location_history_list);

		// a searched place: only shop 901 lies within 1 km of it
		location.getView().findViewById(R.id.location_search).performClick();
		Intent search = shadowOf(main).getNextStartedActivity();
		LocationSearchActivity searchActivity = Robolectric.buildActivity(LocationSearchActivity.class, search).setup().get();
		((EditText) searchActivity.findViewById(R.id.input)).setText("prater");
		final ListView places = (ListView) searchActivity.findViewById(R.id.list);
		// Suggestions arrive asynchronously; the test waits for the single row "prater" yields.
		TestBackend.until(() -> places.getAdapter().getCount() == 1, 10000);
		assertTrue(places.getHeight() > searchActivity.findViewById(R.id.top_bar).getHeight());
		places.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(searchActivity).getResultCode());
		// The result is passed back by hand, with the same intent the fragment started.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());
		TestBackend.until(() -> markers(main).equals(set(SHOP_901)), 10000);
		assertEquals(PRATERSTERN, mapView(main).getMap().getCameraPosition().target);
		// Row 1 holds the searched place, because row 0 is kept for the current position.
		assertEquals("Praterstern", ((LocationAddress) list.getAdapter().getItem(1)).getAddressShort());

		// the brochure tab reloads for it when shown: brochure 7's nearest shop is now 901
		main.findViewById(R.id.nav_bar_flyer).performClick();
		// nearestOffice gives 0 while tile 7 is missing, so this wait covers both the tile
		// appearing and its distance changing to the new value.
		TestBackend.until(() -> nearestOffice(main, 7) > 0.5, 10000);
		main.findViewById(R.id.nav_bar_map).performClick();

		// the current position, a one-line address at shop 905
		Address address = new Address(Locale.GERMANY);
		address.setAddressLine(0, "Wagramer Strasse 100");
		address.setLatitude(SHOP_905.latitude);
		address.setLongitude(SHOP_905.longitude);
		// The Geocoder is a private field reached by reflection, so renaming it breaks this test.
		// Its shadow is stubbed so a reverse lookup returns the one address below.
		Field geocoder = LocationFragment.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(location)).setFromLocation(Collections.singletonList(address));
		Location fix = new Location("gps");
		fix.setLatitude(SHOP_905.latitude);
		fix.setLongitude(SHOP_905.longitude);
		// Hands a fix at shop 905 straight to the fragment's location callback.
		location.onLocationChanged(fix);
		final LocationHistoryAdapter rows = (LocationHistoryAdapter) list.getAdapter();
		// Row 0 stays empty until the address lookup finishes, so the test waits for it.
		TestBackend.until(() -> rows.getItem(0) != null, 10000);
		assertEquals("Wagramer Strasse 100", ((LocationAddress) rows.getItem(0)).getAddressLong());
		// Tapping row 0 moves the location to the current position, leaving only shop 905 nearby.
		list.performItemClick(null, 0, 0);
		TestBackend.until(() -> markers(main).equals(set(SHOP_905)), 10000);

		// the history row of the searched place
		list.performItemClick(null, 1, 1);
		// Row 1 still holds the searched place, so tapping it returns to shop 901 and the
		// Praterstern camera target.
		TestBackend.until(() -> markers(main).equals(set(SHOP_901)), 10000);
		assertEquals(PRATERSTERN, mapView(main).getMap().getCameraPosition().target);
	}

	@Test
	public void failedPlaceDetailsAfterTheScreenClosedShowNoDialog() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LocationFragment location = fragment(controller.get(), LocationFragment.class);
		// The last dialog before the request is kept, so assertSame proves that no newer dialog
		// appeared.
		Dialog shown = ShadowDialog.getLatestDialog();
		// the details request runs at once; its reply waits for the main thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// An unknown place id makes the details request fail.
		location.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("place", "no-such-place"));
		// The screen is destroyed before the looper runs, so the failure reply is handled only
		// after destruction.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	private static double nearestOffice(MainActivity main, long brochureId) {
		ShelfItemView tile = MapsSlideshowTest.tile(main, brochureId);
		// A missing tile counts as 0, which lets callers poll until the tile exists.
		return tile == null ? 0 : tile.getShelfItem().getNearestOffice();
	}

	@Test
	public void historyKeepsTheLatestTwentyPlaces() {
		LocationHistoryAdapter history = new LocationHistoryAdapter(RuntimeEnvironment.getApplication());
		// Twenty-one places, one more than the history keeps.
		for (int i = 1; i <= 21; i++) {
			LocationAddress place = new LocationAddress();
			place.setAddressShort("Place " + i);
			place.setAddressLong("Place " + i);
			history.add(place);
		}
		// A second adapter reads from preferences, which shows the list was persisted and not only
		// held in memory.
		LocationHistoryAdapter reread = new LocationHistoryAdapter(RuntimeEnvironment.getApplication());
		reread.initFromPreferences();
		// the current position row and 20 places, newest first
		assertEquals(21, reread.getCount());
		// Newest first from row 1: Place 21 at row 1 down to Place 2 at row 20, with Place 1
		// dropped.
		assertEquals("Place 21", ((LocationAddress) reread.getItem(1)).getAddressShort());
		assertEquals("Place 2", ((LocationAddress) reread.getItem(20)).getAddressShort());
	}
}
