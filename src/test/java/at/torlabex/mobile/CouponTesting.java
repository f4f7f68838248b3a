package at.torlabex.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.fragment.ShelfBrochuresTest;
import at.torlabex.mobile.adapter.CouponListAdapter;
import at.torlabex.mobile.fragments.CouponListFragment;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.CouponDataSet.CouponStatus;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.volley.User;
import at.torlabex.mobile.util.App;
import at.torlabex.testing.TestBackend;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;

/** Helpers of the coupon tests: log in through the app and walk its coupon screens. */
public final class CouponTesting {
	public static final long WAIT = 20000;

	private CouponTesting() {
	}

	/** The backend's confirmed user test@example.com (password "secret"); its data is only read. */
	public static void loginTestUser() {
		AccountActivityTest.login("test@example.com");
	}

	/** Logs in a new user of its own (a first Facebook login), without mail, for tests that change data; returns it. */
	public static User loginNewUser() {
		User user = AccountActivityTest.loginNewUser();
		App.getInstance().handleLogin(user);
		return user;
	}

	/**
	 * Waits until the app's Volley queue has delivered every response: the queue keeps a request in its current
	 * set until its listener has run.
	 */
	public static void settled() {
		Set<?> current = (Set<?>) field(field(App.getInstance().getApiHelper(), "volleyQueue"), "mCurrentRequests");
		TestBackend.until(() -> {
			synchronized (current) {
				return current.isEmpty();
			}
		}, WAIT);
	}

	private static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The stored row of the coupon, or null. */
	public static CouponDataSet stored(String uid) {
		try (Cursor c = App.getInstance().getContentResolver().query(CouponDataSet.CONTENT_URI, null, "couponUid=?",
				new String[] {uid}, null)) {
			return c.moveToFirst() ? new CouponDataSet(c) : null;
		}
	}

	/** The main screen on its coupons tab (opened activities such as the tutorial are dropped). */
	public static CouponListFragment openCoupons() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return ShelfBrochuresTest.fragment(main, CouponListFragment.class);
	}

	public static ListView list(CouponListFragment f) {
		return (ListView) f.getView().findViewById(R.id.lvCoupons);
	}

	/** The list position of the coupon, or -1. */
	public static int position(CouponListFragment f, String uid) {
		ListView lv = list(f);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (lv.getAdapter().getItemId(i) != CouponListAdapter.INVITATION_TEASER_ID
					&& uid.equals(((Coupon) row(f, i).getTag(R.id.coupon)).getUid())) {
				return i;
			}
		}
		return -1;
	}

	public static View row(CouponListFragment f, int position) {
		ListView lv = list(f);
		return lv.getAdapter().getView(position, null, lv);
	}

	public static void tap(CouponListFragment f, String uid) {
		TestBackend.until(() -> position(f, uid) >= 0, WAIT);
		int p = position(f, uid);
		ListView lv = list(f);
		lv.performItemClick(row(f, p), p, lv.getAdapter().getItemId(p));
	}

	/** Scratches the whole field of the scratch dialog once its product image shows. */
	public static void scratch(Dialog dialog) {
		View product = dialog.findViewById(R.id.nivProduct);
		TestBackend.until(() -> product.getVisibility() == View.VISIBLE, WAIT);
		View frame = (View) dialog.findViewById(R.id.scratch_view).getParent();
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int y = 0; y <= frame.getHeight(); y += 10) {
			for (int x = 0; x <= frame.getWidth(); x += 10) {
				frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
			}
		}
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, frame.getWidth(), frame.getHeight(), 0));
	}

	/** Activates the coupon for the logged-in user, then opens its detail from the coupon list. */
	public static CouponDetailActivity openDetail(CouponListFragment f, String uid) {
		AtomicBoolean done = new AtomicBoolean();
		App.getInstance().getApiHelper().activateCoupon(uid, r -> done.set(r.isSuccessful()), null);
		TestBackend.until(done::get, WAIT);
		f.onRefresh();
		TestBackend.until(() -> position(f, uid) >= 0
				&& row(f, position(f, uid)).getTag(R.id.coupon_internal_status) == CouponStatus.ACTIVATED, WAIT);
		tap(f, uid);
		Intent detail = shadowOf(f.getActivity()).getNextStartedActivity();
		assertNotNull(detail);
		CouponDetailActivity activity = Robolectric.buildActivity(CouponDetailActivity.class, detail).setup().get();
		TextView headline = (TextView) activity.findViewById(R.id.coupon_detail_headline);
		TestBackend.until(() -> headline.getText().length() > 0, WAIT);
		return activity;
	}
}
