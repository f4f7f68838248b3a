/*
 * Checks the launch path and the main screen's navigation. throughSplash runs the splash until it
 * forwards an intent to MainActivity, and other test classes reuse it to start the main screen as
 * the launcher would. The tests cover which of the three tabs is shown after a plain launch, after
 * deep links, after recreation and after push extras. They also check what each drawer entry
 * starts, how the report form validates and mails, and the order in which back closes overlays
 * before finishing. Clicking helpers idle the main looper so posted work has run before the
 * assertions.
 */
package at.torlabex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import at.torlabex.android.R;
import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.fragment.BrochuresFragment;
import at.torlabex.android.fragment.ShopFragment;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.DaoManager;
import at.torlabex.android.view.DrawerView;
import at.torlabex.android.view.FolderView;
import at.torlabex.android.view.NavBarView;
import at.torlabex.android.view.TorlabexLocationMapView;
import at.torlabex.mobile.AccountActivity;
import at.torlabex.mobile.CouponTesting;
import at.torlabex.mobile.InvitationActivity;
import at.torlabex.mobile.LoginDialogActivity;
import at.torlabex.mobile.fragments.CouponListFragment;
import at.torlabex.testing.TestBackend;

import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start and the main screen, from the launcher and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainTest {

	@Before
	public void setUp() {
		TestBackend.start();
	}

	/** Runs the splash with the given launch intent and returns the intent it forwards. */
	public static Intent throughSplash(Intent launch) {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The splash forwards only after its own loading, so the test polls with
		// peekNextStartedActivity, which leaves the intent in place, and only then takes it with
		// getNextStartedActivity.
		TestBackend.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Fails here if the splash forwards anywhere other than MainActivity.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Intent deepLink(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** The tab fragment shown in the container. */
	private static Class<?> shownTab(MainActivity main) {
		// Stays null when no tab fragment is visible. The assertNull in the loop fails on a second
		// visible tab, so a non-null result is the one shown tab.
		Class<?> shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if ((f instanceof BrochuresFragment || f instanceof ShopFragment || f instanceof CouponListFragment)
					&& !f.isHidden()) {
				assertNull("one tab shown", shown);
				shown = f.getClass();
			}
		}
		return shown;
	}

	private static void assertTab(MainActivity main, int tab, Class<?> fragment) {
		// Nav bar indices as used in these tests: 0 for brochures, 1 for shops, 2 for coupons.
		// Both the selection and the visible fragment must agree.
		assertEquals(tab, ((NavBarView) main.findViewById(R.id.nav_bar)).getSelected());
		assertEquals(fragment, shownTab(main));
	}

	private static void clickNavBar(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Clicks post work to the main looper, and idling runs it before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void splashStoresSectorsAndMerchantsAndOpensCouponTab() {
		Intent next = throughSplash(new Intent(Intent.ACTION_MAIN));
		final TorlabexApplication app = (TorlabexApplication) org.robolectric.RuntimeEnvironment.getApplication();
		// Sectors and merchants are stored asynchronously, so the test waits for both flags before
		// counting DAO rows.
		TestBackend.until(() -> app.hasSectors() && app.hasMerchants(), 10000);
		assertEquals(3, DaoManager.getInstance(null).getSectorDao().count());
		assertTrue(DaoManager.getInstance(null).getMerchantDao().count() > 0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// A plain launch with no link or extra lands on the coupon tab.
		assertTab(main, 2, CouponListFragment.class);
	}

	@Test
	public void deepLinksOpenTheirTabAndItem() {
		// /<x>/<brochureId>: the brochure tab, then that brochure's slideshow
		ActivityController<MainActivity> shelfController = Robolectric.buildActivity(MainActivity.class,
				throughSplash(deepLink("http://torlabex.example/b/7"))).setup();
		final MainActivity shelf = shelfController.get();
		assertTab(shelf, 0, BrochuresFragment.class);
		TestBackend.until(() -> shadowOf(shelf).peekNextStartedActivity() != null, 10000);
		// The slideshow is started asynchronously, after the brochure from the path has loaded.
		// The brochure travels as a serializable extra, so its id 7 is read back from the intent.
		Intent slideshow = shadowOf(shelf).getNextStartedActivity();
		assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
		assertEquals(7, ((Brochure) slideshow.getSerializableExtra("brochure")).getId());
		// a slideshow opened while the main screen is closed returns to it
		shelfController.destroy();
		// The main screen was destroyed first, so finishing the slideshow is checked for starting
		// MainActivity again.
		SlideshowActivity pages = Robolectric.buildActivity(SlideshowActivity.class, slideshow).setup().get();
		pages.finish();
		assertEquals(MainActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());

		// /coupons/<uid>: the coupon tab, then that coupon (scratch dialog while logged out)
		MainActivity coupons = Robolectric.buildActivity(MainActivity.class,
				deepLink("http://torlabex.example/coupons/coupon-coffee")).setup().get();
		assertTab(coupons, 2, CouponListFragment.class);
		// The coupon loads asynchronously, so the test polls for any dialog and then requires that
		// it is showing.
		TestBackend.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 10000);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

		// the root link, without a path segment: the brochure tab
		assertTab(Robolectric.buildActivity(MainActivity.class, deepLink("http://torlabex.example/")).setup().get(),
				0, BrochuresFragment.class);
	}

	@Test
	public void recreatedMainShowsOneTabOfItsThree() {
		// Switches to the map tab before recreating. The assertions below show that recreation
		// returns to the coupon tab, with exactly three tab fragments present and only one
		// visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		clickNavBar(controller.get(), R.id.nav_bar_map);
		controller.recreate();
		MainActivity main = controller.get();
		assertTab(main, 2, CouponListFragment.class);
		int tabs = 0;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof BrochuresFragment || f instanceof ShopFragment || f instanceof CouponListFragment) {
				tabs++;
			}
		}
		// Exactly three tab fragments means recreation neither duplicated nor dropped any, while
		// shownTab already checked that only one is visible.
		assertEquals(3, tabs);
	}

	/** A push opened while the main screen runs: the singleTask activity pauses, gets the intent, resumes. */
	private static void push(ActivityController<MainActivity> controller, Intent intent) {
		controller.pause().newIntent(intent).resume();
	}

	@Test
	public void pushExtrasReachTheirTabOrScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The tutorial intent is consumed so that later getNextStartedActivity calls read the
		// intents under test.
		shadowOf(main).getNextStartedActivity(); // the first-run tutorial

		// Each row pairs an extra key with its value, and tabs and fragments give the expected
		// result at the same index. For example, index 1, "couponsList", expects tab 2 with
		// CouponListFragment.
		String[][] pushes = { { "brochure", "\"7\"" }, { "couponsList", "1" }, { "coupon", "coupon-none" },
				{ "couponCode", "code-none" } };
		int[] tabs = { 0, 2, 2, 2 };
		Class<?>[] fragments = { BrochuresFragment.class, CouponListFragment.class, CouponListFragment.class,
				CouponListFragment.class };
		for (int i = 0; i < pushes.length; i++) {
			// Moving to the map tab first, and checking it, proves that each push itself switched
			// the tab, even for pushes that land on tab 2.
			clickNavBar(main, R.id.nav_bar_map);
			assertTab(main, 1, ShopFragment.class);
			push(controller, new Intent().putExtra(pushes[i][0], pushes[i][1]));
			assertTab(main, tabs[i], fragments[i]);
		}

		// "account" while logged out: the login screen
		push(controller, new Intent().putExtra("account", "1"));
		// While logged out, the "account" push starts the login screen instead.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginDialogActivity.class.getName(), login.getComponent().getClassName());

		// logged in: "account" opens the account, "inviteFriends" the invitation with the user's code
		CouponTesting.loginTestUser();
		// Drops intents started so far, so the next read is the one caused by the following push.
		shadowOf(main).clearNextStartedActivities();
		push(controller, new Intent().putExtra("account", "1"));
		assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		push(controller, new Intent().putExtra("inviteFriends", "1"));
		Intent invite = shadowOf(main).getNextStartedActivity();
		assertEquals(InvitationActivity.class.getName(), invite.getComponent().getClassName());
	}

	@Test
	public void drawerSendsMailsSharesAndOpensImprint() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the first-run tutorial
		clickNavBar(main, R.id.nav_bar_flyer);
		DrawerView drawer = (DrawerView) main.findViewById(R.id.drawer_view);

		main.findViewById(R.id.top_bar_logo).performClick();
		// The drawer becomes visible only after posted work runs, so the looper is advanced one
		// second.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(drawer.isVisible());

		main.findViewById(R.id.drawerFeedback).performClick();
		Intent feedback = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		// The message/rfc822 type is set on the feedback intent, and the first recipient must be
		// the configured feedback address.
		assertEquals("message/rfc822", feedback.getType());
		assertEquals(main.getString(R.string.mail_feedback_address), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		main.findViewById(R.id.drawerRecommend).performClick();
		Intent recommend = shadowOf(main).getNextStartedActivity();
		// The recommendation mail carries no recipients, only the body text.
		assertNull(recommend.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(main.getString(R.string.mail_recommend_body), recommend.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.drawerShare).performClick();
		// The test reads the last entry of ShareDialog.shown, so earlier shares in the list do not
		// matter.
		assertEquals(main.getString(R.string.share_app_url),
				ShareDialog.shown.get(ShareDialog.shown.size() - 1).getContentUrl().toString());

		main.findViewById(R.id.drawerImprint).performClick();
		Intent imprint = shadowOf(main).getNextStartedActivity();
		assertEquals(ImprintActivity.class.getName(), imprint.getComponent().getClassName());
		ImprintActivity page = Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get();
		// The imprint page's first fragment has a WebView as its root view, and that view must
		// have loaded the configured URL.
		WebView web = (WebView) page.getSupportFragmentManager().getFragments().get(0).getView();
		assertEquals(main.getString(R.string.imprint_url), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void reportRefusesEmptyFieldsThenMailsTheEnteredText() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the first-run tutorial
		main.findViewById(R.id.drawerReport).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, open).setup().get();

		((TextView) report.findViewById(R.id.office)).setText("Kaffeehaus");
		report.findViewById(R.id.submit).performClick();
		// With only the office field filled, no mail is started and an alert shows the
		// invalid-report message.
		assertNull(shadowOf(report).getNextStartedActivity());
		assertEquals(report.getString(R.string.error_report_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		((TextView) report.findViewById(R.id.location)).setText("Main St 1");
		((TextView) report.findViewById(R.id.notes)).setText("open Sundays");
		((TextView) report.findViewById(R.id.notes)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The editor's send action on the notes field submits the form just like the button.
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(report.getString(R.string.report_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body is the report_body format filled with office, location and notes, in that
		// order.
		assertEquals(report.getString(R.string.report_body, "Kaffeehaus", "Main St 1", "open Sundays"),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backClosesMenuDrawerFolderThenScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the first-run tutorial
		// The map tab is needed so a marker can open the folder later in this test.
		clickNavBar(main, R.id.nav_bar_map);

		main.getSlidingMenu().showMenu();
		// Back with the sliding menu open only closes the menu.
		main.onBackPressed();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertFalse(main.isFinishing());

		DrawerView drawer = (DrawerView) main.findViewById(R.id.drawer_view);
		main.findViewById(R.id.top_bar_logo).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(drawer.isVisible());
		main.onBackPressed();
		// Closing the drawer also runs through posted work, hence another idle before checking
		// visibility.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(drawer.isVisible());
		assertFalse(main.isFinishing());

		final TorlabexLocationMapView mapView = (TorlabexLocationMapView) main.findViewById(R.id.map);
		// Shop markers load asynchronously, so the test waits for at least one before tapping the
		// first.
		TestBackend.until(() -> !MapsSlideshowTest.shopMarkers(mapView).isEmpty(), 10000);
		mapView.getMap().tapMarker(MapsSlideshowTest.shopMarkers(mapView).get(0));
		FolderView folder = (FolderView) main.findViewById(R.id.detail_folder);
		assertTrue(folder.isVisible());
		// Back with the folder open only hides the folder.
		main.onBackPressed();
		assertFalse(folder.isVisible());
		assertFalse(main.isFinishing());

		// With nothing left open, back finishes the main screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
