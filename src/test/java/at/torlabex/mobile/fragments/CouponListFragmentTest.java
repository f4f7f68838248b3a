/*
 * Tests the coupon list tab and the content provider behind it under Robolectric, with one
 * TestBackend shared by the class. One test talks to the provider directly through the
 * ContentResolver, inserting rows into the coupon and coupon-code tables and then reading,
 * updating and deleting them by their id URIs. The other tests log in, open the coupon tab, and
 * watch its ListView through shown, the store and a content observer. They poll with
 * TestBackend.until until the list or the database reaches the expected state. Scratching a
 * coupon's ScratchDialog must activate it and store a code, even when the main screen is destroyed
 * first.
 */
package at.torlabex.mobile.fragments;

import static at.torlabex.mobile.CouponTesting.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.fragment.ShelfBrochuresTest;
import at.torlabex.mobile.CouponDetailActivity;
import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.R;
import at.torlabex.mobile.adapter.CouponListAdapter;
import at.torlabex.mobile.data.DataProvider;
import at.torlabex.mobile.dialogs.ScratchDialog;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CouponListFragmentTest {

	@BeforeClass
	public static void backend() {
		TestBackend.start();
	}

	/**
	 * Collects, in adapter order, the uid of the Coupon tagged under R.id.coupon on each row,
	 * skipping every row whose item id is INVITATION_TEASER_ID.
	 */
	private static List<String> shown(CouponListFragment f) {
		List<String> uids = new ArrayList<>();
		ListView lv = CouponTesting.list(f);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItemId(i) != CouponListAdapter.INVITATION_TEASER_ID) {
				uids.add(((Coupon) CouponTesting.row(f, i).getTag(R.id.coupon)).getUid());
			}
		}
		return uids;
	}

	/** The store behind the list: an id URI reads, updates and deletes that one row; activated codes are one coupon's. */
	@Test
	public void storeReachesOneRowByItsIdUri() {
		ContentResolver store = App.getInstance().getContentResolver();
		// Both tables go through the same steps; only the second key differs, userId for coupons
		// and couponCodeUid for codes.
		for (Uri table : Arrays.asList(CouponDataSet.CONTENT_URI, CouponCodeDataSet.CONTENT_URI)) {
			List<Uri> rows = new ArrayList<>();
			for (String uid : Arrays.asList("one", "two", "three")) {
				ContentValues values = new ContentValues();
				values.put("couponUid", uid);
				values.put(table == CouponDataSet.CONTENT_URI ? "userId" : "couponCodeUid", uid);
				// Each insert returns the new row's id URI, which the steps below use to address
				// single rows.
				rows.add(store.insert(table, values));
			}
			// Querying the middle row's URI must return just that row, not the whole table.
			Cursor c = store.query(rows.get(1), null, null, null, null);
			assertEquals(1, c.getCount());
			c.close();
			ContentValues status = new ContentValues();
			status.put(table == CouponDataSet.CONTENT_URI ? "couponStatus" : "transactionStatus", 2);
			// An update and a delete by id URI each touch exactly one row; deleting by the table
			// URI with no selection then removes the remaining two, which leaves the table empty.
			assertEquals(1, store.update(rows.get(1), status, null, null));
			assertEquals(1, store.delete(rows.get(2), null, null));
			assertEquals(2, store.delete(table, null, null));
		}
		// One ContentValues object is reused, and each put overwrites both keys, so code-one goes
		// in for one and code-two for two.
		ContentValues code = new ContentValues();
		for (String uid : Arrays.asList("one", "two")) {
			code.put("couponCodeUid", "code-" + uid);
			code.put("couponUid", uid);
			store.insert(CouponCodeDataSet.CONTENT_URI, code);
		}
		// Only the code whose couponUid is two matches, so the cursor holds one row.
		Cursor codes = DataProvider.getActivatedCouponCount(App.getInstance(), "two");
		assertEquals(1, codes.getCount());
		codes.close();
	}

	/** The server's current coupons (the expired one left out), again after a pull; a seen coupon stays seen. */
	@Test
	public void listShowsServerCouponsAndRefreshesOnPull() {
		CouponTesting.loginTestUser();
		CouponListFragment f = CouponTesting.openCoupons();
		List<String> expected = Arrays.asList("coupon-coffee", "coupon-chocolate", "cashback-juice");
		TestBackend.until(() -> shown(f).containsAll(expected) && shown(f).size() == 3, WAIT);

		// the coupon lists asked for at login and start must not refill the list after the clearing
		CouponTesting.settled();
		// Clearing the store must empty the list, and a pull-to-refresh must bring all three
		// coupons back.
		DataProvider.clearDatabase(App.getInstance());
		TestBackend.until(() -> shown(f).isEmpty(), WAIT);
		f.onRefresh();
		TestBackend.until(() -> shown(f).size() == 3, WAIT);

		// Opens the coupon's dialog by tapping and dismisses it at once.
		CouponTesting.tap(f, "coupon-coffee");
		ShadowDialog.getLatestDialog().dismiss();
		AtomicInteger changes = new AtomicInteger();
		// The observer counts changes under the coupon URI and its descendants
		// (notifyForDescendants true), so the test inspects the row only after the refresh has
		// written to the store.
		App.getInstance().getContentResolver().registerContentObserver(CouponDataSet.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						changes.incrementAndGet();
					}
				});
		f.onRefresh();
		TestBackend.until(() -> changes.get() > 0, WAIT);
		View coffee = CouponTesting.row(f, CouponTesting.position(f, "coupon-coffee"));
		// After the refresh, the row's internal status tag must still be SEEN, and the new marker
		// must be gone.
		assertEquals(CouponDataSet.CouponStatus.SEEN, coffee.getTag(R.id.coupon_internal_status));
		assertEquals(View.GONE, coffee.findViewById(R.id.imgNew).getVisibility());
	}

	/** Scratching past the threshold activates the coupon and opens the detail of its new code. */
	@Test
	public void scratchingActivatesAndOpensDetail() {
		CouponTesting.loginNewUser();
		CouponListFragment f = CouponTesting.openCoupons();
		CouponTesting.tap(f, "coupon-coffee");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// For a newly logged-in user, tapping the coupon must open a ScratchDialog, which
		// CouponTesting.scratch then scratches.
		assertTrue(dialog instanceof ScratchDialog);
		CouponTesting.scratch(dialog);

		// Waits with peek so the intent is not consumed, then takes it with get.
		TestBackend.until(() -> shadowOf(f.getActivity()).peekNextStartedActivity() != null, WAIT);
		Intent detail = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the new code's id; the store must then hold exactly one code
		// row with that id for coupon-coffee.
		String codeId = detail.getStringExtra("extra_coupon_code_id");
		TestBackend.until(() -> {
			Cursor c = App.getInstance().getContentResolver().query(CouponCodeDataSet.CONTENT_URI, null,
					"couponCodeUid=? AND couponCodes.couponUid=?", new String[] {codeId, "coupon-coffee"}, null);
			boolean stored = c.getCount() == 1;
			c.close();
			return stored;
		}, WAIT);
	}

	/** An activation answered after the main screen closed still stores the new code. */
	@Test
	public void activationAnsweredAfterClosingIsStored() {
		CouponTesting.loginNewUser();
		// Built directly so that its controller can destroy the activity right after scratching.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		CouponListFragment f = ShelfBrochuresTest.fragment(main.get(), CouponListFragment.class);
		CouponTesting.tap(f, "coupon-coffee");
		CouponTesting.scratch(ShadowDialog.getLatestDialog());

		// Destroys the main screen before the activation answer is handled; after settling, the
		// store must still come to hold one code for coupon-coffee.
		main.pause().stop().destroy();
		CouponTesting.settled();
		TestBackend.until(() -> {
			Cursor c = App.getInstance().getContentResolver().query(CouponCodeDataSet.CONTENT_URI, null,
					"couponCodes.couponUid=?", new String[] {"coupon-coffee"}, null);
			boolean stored = c.getCount() == 1;
			c.close();
			return stored;
		}, WAIT);
	}
}
