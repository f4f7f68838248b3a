/*
 * Tests the shop map tab. openMap reaches it through the splash and waits for its markers, and the
 * static helpers here are shared with MapsLocationTest. Markers are compared as sets of LatLng, so
 * their order does not matter. The tests check which markers surround the location and follow a
 * camera move, that a marker opens the folder with shop details and brochures, that recreation
 * leaves the old map view off location updates, and that a search for an unknown merchant empties
 * the map.
 */
package at.torlabex.android.fragment;

import static at.torlabex.android.fragment.ShelfBrochuresTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.torlabex.android.R;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.activity.MapsSlideshowTest;
import at.torlabex.android.activity.StartMainTest;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Shop;
import at.torlabex.android.model.Word;
import at.torlabex.android.tool.Event;
import at.torlabex.android.view.FolderView;
import at.torlabex.android.view.TorlabexLocationMapView;
import at.torlabex.testing.TestBackend;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvavo.common.location.LocationProvider;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The shop map, from the main screen's map tab at the default location, where shops 900 and
 * 901 and, at one point, 902 and 903 lie within 1 km.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsShopMapTest {

	static final LatLng SHOP_900 = new LatLng(48.2090, 16.3720);
	static final LatLng SHOP_901 = new LatLng(48.2150, 16.3800);
	/**
	 * Shops 902 and 903 share this point, so it yields one marker that opens an overview of both.
	 */
	static final LatLng SHOPS_902_903 = new LatLng(48.2060, 16.3700);
	static final LatLng SHOP_905 = new LatLng(48.2500, 16.4500);

	@Before
	public void setUp() {
		TestBackend.start();
	}

	/** The main screen as the splash opens it, on the map tab with its markers shown. */
	static MainActivity openMap() {
		Intent next = StartMainTest.throughSplash(new Intent());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.findViewById(R.id.nav_bar_map).performClick();
		// Three markers: shop 900, shop 901 and the shared point of 902 and 903.
		TestBackend.until(() -> markers(main).size() == 3, 10000);
		return main;
	}

	static TorlabexLocationMapView mapView(MainActivity main) {
		return (TorlabexLocationMapView) fragment(main, ShopFragment.class).getView().findViewById(R.id.map);
	}

	/** The positions of the shop markers (the location marker left out). */
	static Set<LatLng> markers(MainActivity main) {
		// A HashSet drops duplicate positions, and LatLng equality means the backend coordinates
		// must match these constants exactly.
		Set<LatLng> positions = new HashSet<>();
		for (Marker marker : MapsSlideshowTest.shopMarkers(mapView(main))) {
			positions.add(marker.getPosition());
		}
		return positions;
	}

	static Set<LatLng> set(LatLng... points) {
		Set<LatLng> set = new HashSet<>();
		for (LatLng point : points) {
			set.add(point);
		}
		return set;
	}

	private static void tap(MainActivity main, LatLng position) {
		TorlabexLocationMapView mapView = mapView(main);
		for (Marker marker : MapsSlideshowTest.shopMarkers(mapView)) {
			// Only a marker at exactly this position is tapped; without a match nothing is tapped
			// and the later assertions fail.
			if (marker.getPosition().equals(position)) {
				mapView.getMap().tapMarker(marker);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void mapHoldsAMarkerPerShopNearTheLocationAndOneForShopsAtOnePoint() {
		final MainActivity main = openMap();
		assertEquals(set(SHOP_900, SHOP_901, SHOPS_902_903), markers(main));

		// moving the map far away reloads the shops around its new centre
		mapView(main).getMap().moveCamera(CameraUpdateFactory.newLatLng(SHOP_905));
		// Reloading around the new centre is asynchronous; there only shop 905 remains.
		TestBackend.until(() -> markers(main).equals(set(SHOP_905)), 10000);
	}

	@Test
	public void markerOpensTheFolderWithShopDetailsAndBrochuresAndBackClosesIt() {
		MainActivity main = openMap();
		final FolderView folder = (FolderView) fragment(main, ShopFragment.class).getView().findViewById(R.id.detail_folder);

		// two shops at one point: the overview first
		tap(main, SHOPS_902_903);
		assertTrue(folder.isVisible());
		// The nav bar is hidden while the folder is open and shown again once back closes it.
		assertEquals(View.GONE, main.findViewById(R.id.nav_bar).getVisibility());
		GridView grid = (GridView) folder.findViewById(R.id.overview_grid);
		// Flipper child 0 is the overview grid and child 1 is the shop detail.
		assertEquals(0, ((ViewFlipper) folder.findViewById(R.id.flipper)).getDisplayedChild());
		assertEquals(2, grid.getAdapter().getCount());
		// The grid order is not fixed, so the index of shop 902, which the details below show as
		// Frischmarkt, is looked up first.
		int frischmarkt = ((Shop) grid.getAdapter().getItem(0)).getId() == 902 ? 0 : 1;
		grid.performItemClick(null, frischmarkt, frischmarkt);

		assertEquals(1, ((ViewFlipper) folder.findViewById(R.id.flipper)).getDisplayedChild());
		assertEquals("Frischmarkt", text(folder, R.id.title));
		assertEquals("Kohlmarkt 3", text(folder, R.id.folder_small_shop_address));
		assertEquals("1010 Wien", text(folder, R.id.folder_small_shop_address_sub));
		assertEquals("Mo-Fr 09:00-18:00", text(folder, R.id.folder_small_times));
		assertEquals("+43 1 5550902", text(folder, R.id.folder_small_phone));
		// the merchant's valid brochures near the location
		final TwoWayView brochures = (TwoWayView) folder.findViewById(R.id.folder_small_shelf_row_list);
		// The brochure row loads asynchronously. The test waits for any item, then requires
		// exactly one, brochure 8.
		TestBackend.until(() -> brochures.getAdapter().getCount() > 0, 10000);
		assertEquals(1, brochures.getAdapter().getCount());
		assertEquals(8, ((Brochure) brochures.getAdapter().getItem(0)).getId());

		main.onBackPressed();
		assertFalse(folder.isVisible());
		assertEquals(View.VISIBLE, main.findViewById(R.id.nav_bar).getVisibility());
		// Back here closes only the folder, not the screen.
		assertFalse(main.isFinishing());
	}

	@Test
	public void afterRecreationTheMapOpensTheFolderOnTheNewScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				StartMainTest.throughSplash(new Intent())).setup();
		controller.get().findViewById(R.id.nav_bar_map).performClick();
		// The markers must have loaded before the map view is recorded as the old one.
		TestBackend.until(() -> markers(controller.get()).size() == 3, 10000);
		TorlabexLocationMapView oldMapView = mapView(controller.get());

		controller.recreate();
		final MainActivity main = controller.get();
		// the old map view no longer follows the location
		assertFalse(LocationProvider.getInstance(main).removeListener(oldMapView));
		main.findViewById(R.id.nav_bar_map).performClick();
		TestBackend.until(() -> markers(main).size() == 3, 10000);
		tap(main, SHOP_900);
		// The hidden nav bar shows the tap opened the folder on the new screen.
		assertEquals(View.GONE, main.findViewById(R.id.nav_bar).getVisibility());
	}

	@Test
	public void searchForAnUnknownMerchantLeavesTheMapEmpty() {
		final MainActivity main = openMap();
		Word unknown = new Word();
		unknown.setId(999L);
		unknown.setName("Nobody");
		unknown.setSlug("nobody");
		// An id and type that the served data does not match to any merchant.
		unknown.setType(4);
		EventBus.getDefault().post(new Event.SearchEvent(unknown));
		// Idling runs the main-thread work started by the event before the markers are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(set(), markers(main));
		// Posts a SearchEvent with no word after the assertion, on the default EventBus, a static
		// instance that later tests in the same process also use.
		EventBus.getDefault().post(new Event.SearchEvent(null));
	}
}
