/*
 * Hosts three fragments (BrochuresFragment, ShopFragment, CouponListFragment) in one container,
 * and routes intents, nav bar taps, top bar buttons and search results to them. setupFragments
 * creates the fragments once, and switchToTab changes tabs by hiding one fragment and showing
 * another. A nav bar tap travels as a TabChangeEvent through the EventBus to onEvent, which syncs
 * the nav bar selection and calls switchToTab. handleIntent reads intents from launch or
 * onNewIntent and either records a target tab in lastFragment and changed, or passes an id to a
 * fragment; onResume then shows that tab. A search runs in SearchActivity and returns through
 * onActivityResult, which posts it as a SearchEvent.
 */
package at.torlabex.android.activity;

import at.torlabex.android.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import at.torlabex.android.fragment.AbstractLoadingFragment;
import at.torlabex.android.fragment.BrochuresFragment;
import at.torlabex.android.fragment.ShopFragment;
import at.torlabex.android.model.Word;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Tracking;
import at.torlabex.android.view.DrawerView;
import at.torlabex.android.view.NavBarView;
import at.torlabex.android.view.TopBarView;
import at.torlabex.mobile.AccountActivity;
import at.torlabex.mobile.InvitationActivity;
import at.torlabex.mobile.TutorialActivity;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.fragments.CouponListFragment;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zenvavo.common.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MainActivity extends EventBusSlidingFragmentActivity
		implements DrawerView.OnShareClickListener, NavBarView.OnNavBarButtonClickListener, TopBarView.OnTopBarClickListener {

	/**
	 * Static flag, true from onCreate and false again after onDestroy.
	 */
	public static boolean isRunning = false;

	/**
	 * Tab index for the next onResume to show, paired with changed. handleIntent sets both, and
	 * switchToTab stores the index it shows once a fragment was already showing.
	 */
	private int					lastFragment = 0;
	/**
	 * When true, onResume reselects lastFragment in the nav bar and switches to it; switchToTab
	 * sets it back to false.
	 */
	private boolean				changed = false;

	private TopBarView            topBar;
	private DrawerView            drawer;
	private NavBarView            navbar;
	private SlidingMenu           menu;

	private AbstractLoadingFragment brochuresFragment;
	private AbstractLoadingFragment shopFragment;
	private AbstractLoadingFragment couponFragment;

	private AbstractLoadingFragment currentFragment;

	/**
	 * Set by an "account" intent while the user is logged out; onResume hands the request to the
	 * coupon fragment and clears the flag.
	 */
	private boolean doLoginWhenPossible;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainActivity.isRunning = true;
		setContentView(R.layout.activity_main);
		initSlidingMenu();

		topBar = (TopBarView) findViewById(R.id.top_bar);
		topBar.setOnTopBarClickListener(this);
		topBar.setSearch(null);

		drawer = (DrawerView) findViewById(R.id.drawer_view);
		drawer.setOnShareClickListener(this);

		navbar = (NavBarView) findViewById(R.id.nav_bar);
		navbar.setOnNavBarClickListener(this);
		// Index 2 is the coupon tab, matching the switchToTab(2) below.
		navbar.setSelected(2);

		// The fragments must exist before switchToTab shows one and before handleIntent passes ids
		// into them.
		setupFragments();

		// currentFragment is still null here, so switchToTab leaves lastFragment and changed alone
		// and tracks the coupon tab as opened.
		switchToTab(2);

		if(getIntent() != null)
		{
			// Any tab the launch intent picks is applied later in onResume, over this default tab.
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		Adjust.onResume(this);

		// Example: a deep link to /coupons/42 sets changed and lastFragment 2 in handleIntent, so
		// tab 2 is shown here and switchToTab resets changed to false.
		if(changed)
		{
			navbar.setSelected(lastFragment);
			switchToTab(lastFragment);
		}

		// The fragment was set up in onCreate, so a login request from a push is delivered once
		// here and the flag is cleared.
		if(doLoginWhenPossible && couponFragment != null)
		{
			((CouponListFragment) couponFragment).doLoginWhenPossible();
			doLoginWhenPossible = false;
		}

		AppEventsLogger.activateApp(this, getString(R.string.google_analytics_propertyId));
	}

	@Override
	protected void onPause() {
		super.onPause();

		Adjust.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// handleIntent only records the target; the tab switch follows in onResume, which runs
		// after a new intent.
		handleIntent(intent);

		super.onNewIntent(intent);
	}

	/**
	 * A deep link (ACTION_VIEW) is turned into the same extras a push carries. A first path
	 * segment "coupons" leads to tab 2 and any other segment, or none, to tab 0. A second segment becomes
	 * the coupon or brochure id. Other intents use their extras as they are.
	 */
	private void handleIntent(Intent intent) {

		// Each incoming intent makes the nav bar visible again.
		hideNavBar(false);

		Bundle extras = null;

		// Stays -1 unless a deep link picked a tab, and is only used when none of the known extra
		// keys below matched.
		int toTab = -1;

		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {

			extras = new Bundle();

			Uri appLinkIntentUri = intent.getData();
			Log.d("ACTION_VIEW", appLinkIntentUri.toString());

			List<String> pathSegments = appLinkIntentUri.getPathSegments();

			if(!pathSegments.isEmpty() && pathSegments.get(0).equals("coupons")) {

				if(pathSegments.size() > 1) {
					extras.putString("coupon", pathSegments.get(1));
				}

				toTab = 2;
			}
			else {
				if(pathSegments.size() > 1) {
					extras.putString("brochure", pathSegments.get(1));
				}

				toTab = 0;
			}
		}
		else
			extras = intent.getExtras();

		// The keys are tried in this order and only the first match acts: brochure, couponsList,
		// couponCode, coupon, account, inviteFriends, then the deep link tab. Example: /coupons/42
		// gives "coupon" = "42", which goes to showCouponFromPush. A plain /coupons has no key and
		// falls through to toTab 2.
		if(extras != null)
		{
			Log.d("Splash.handleIntent", extras.toString());

			String id = "";

			if(extras.containsKey("brochure"))
			{
				// Double quotes are stripped, so 42 wrapped in quotes becomes 42 before it is
				// parsed.
				id = extras.getString("brochure").replace("\"", "");
				showBrochureFromPush(id);
			}
			else if(extras.containsKey("couponsList")) {

				changed = true;
				lastFragment = 2;
			}
			else if(extras.containsKey("couponCode")) {

				id = extras.getString("couponCode").replace("\"", "");
				showCouponFromPush(id);
			}
			else if(extras.containsKey("coupon") ) {

				id = extras.getString("coupon").replace("\"", "");
				showCouponFromPush(id);
			}
			else if(extras.containsKey("account") ) {

				// A logged-in user goes straight to the account screen; otherwise the request
				// waits in doLoginWhenPossible until onResume.
				if(App.isUserLoggedIn()) {
					startAccountActivity();
				}
				else {
					Log.d("push-login", "Received");
					doLoginWhenPossible = true;
				}
			}
			else if(extras.containsKey("inviteFriends")) {

				startInvitationAcitivty();
			}
			else if(toTab >= 0) {

				changed = true;
				lastFragment = toTab;
			}

			Log.d("Splash.handleIntent", "" + id);
		}
	}

	/**
	 * The tab is set to 0 before validation, so an invalid or non-numeric id still opens the
	 * brochure tab. Only a numeric id is parsed as a long and passed to the brochures fragment.
	 */
	private void showBrochureFromPush(String id) {

		changed = true;
		lastFragment = 0;

		if(App.validate(id)) {

			try {
				long brochureId = Long.parseLong(id);

				if(brochuresFragment != null) {
					((BrochuresFragment) brochuresFragment).setBrochureIdFromPush(brochureId);
				}
			}
			catch (NumberFormatException e) {
				// Example: "x12" fails to parse, so the error is logged and no brochure id is set,
				// but the tab switch still happens.
				e.printStackTrace();
				Log.d("NumberFormatException", "couldn't convert " + id + " to long");
			}
		}
	}

	/**
	 * Works like showBrochureFromPush but for tab 2; here the id stays a string and is passed on
	 * unparsed.
	 */
	private void showCouponFromPush(String id) {

		changed = true;
		lastFragment = 2;

		if(App.validate(id) && couponFragment != null)
			((CouponListFragment) couponFragment).setCouponIdFromPush(id);
	}

	/*
      HANDLING OF INVITATION PROCESS
	 */

	public void startInvitationAcitivty()
	{
		String code = App.getInstance().getInvitationCode();

		// An empty code skips both tracking and the screen, so nothing opens.
		if(!code.isEmpty())
		{
			EventHelper.event(R.string.invitation_category, R.string.invitation_action_settings, R.string.invitation_label_click);

			Intent intent = InvitationActivity.newInstance(MainActivity.this, code);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_bottom, R.anim.hold);
		}
	}

	public void startAccountActivity()
	{
		Intent detailIntent = new Intent(this, AccountActivity.class);
		startActivity(detailIntent);
		overridePendingTransition(R.anim.pull_in_from_bottom, R.anim.hold);
	}

	private void initSlidingMenu() {

		// LEFT_RIGHT gives a primary menu from favorites_menu and a secondary one from
		// favorites_menu_sec; showSettings opens the first and showLocations the second.
		menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.menu_shadow);
		menu.setShadowDrawable(R.drawable.side_menu_shadow);
		menu.setBehindWidthRes(R.dimen.side_menu_width);
		menu.setFadeDegree(0.35f);
		setBehindContentView(R.layout.favorites_menu);

		menu.setSecondaryMenu(R.layout.favorites_menu_sec);
		menu.setSecondaryShadowDrawable(R.drawable.side_menu_second_shadow);
	}

	@Override
	public void onBackPressed() {

		SlidingMenu menu = getSlidingMenu();

		// Back closes layers from the outside in: an open side menu, then the drawer, then an open
		// folder in the shop fragment, and only then does the activity finish.
		if(menu.isMenuShowing() || menu.isSecondaryMenuShowing()) {
			menu.showContent();
		}
		else if(drawer.isVisible())
			drawer.hide();
		else {

			// closeFragmentChildElements returns true only when the shop tab is shown and its
			// closeFolder consumed the press.
			if(closeFragmentChildElements())
				return;

			finish();
		}
	}

	@Override
	public void onDestroy() {
		MainActivity.isRunning = false;
		super.onDestroy();
	}

	@Override
	public void onLogoClick() {

		// On the coupon tab the logo does nothing. Elsewhere the shop fragment hears of the click
		// first, and "Social" is tracked only when the drawer is about to open.
		if(currentFragment != couponFragment) {

			handleFragmentTopBarClick();

			if(!drawer.isVisible()) {
				Tracking.sendView("Social");
			}

			drawer.toggle();
		}

	}

	@Override
	public void onCancelSearchClick() {
		// A SearchEvent with null clears the search text in the top bar through onEvent.
		EventBus.getDefault().post(new Event.SearchEvent(null));
	}

	@Override
	public void onSearchClick() {

		Intent intent = new Intent(this, SearchActivity.class);
		// Prefills SearchActivity with the current search; onActivityResult matches request code
		// 2.
		intent.putExtra("word", topBar.getSearch());

		startActivityForResult(intent, 2);
	}

	@Override
	public void onButtonClick(int id) {
		// Taps that arrive while the drawer is animating are dropped.
		if(drawer.isAnimating())
			return;

		handleFragmentTopBarClick();
		drawer.hide();

		// The ids come from updateTopBarButtons: 0 (bulb) opens the primary menu, 1 (pin) opens
		// the secondary menu, and 2 (user icon) calls the coupon fragment's profile.
		switch(id) {

			case 0:
				showSettings();
				break;
			case 1:
				showLocations();
				break;
			case 2:

				if(couponFragment != null) {
					((CouponListFragment) couponFragment).onProfileClick();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Receives TabChangeEvent posts, such as those from onNavBarButtonClick, and keeps the nav bar
	 * selection and the shown fragment in step.
	 */
	public void onEvent(Event.TabChangeEvent event) {

		navbar.setSelected(event.getSelectedTab());

		switchToTab(event.getSelectedTab());
	}

	public void onEvent(Event.SearchEvent event) {

		Logger.d("MainActivity: searchEvent");

		// A search result closes the primary menu if it is showing.
		if(menu.isMenuShowing())
			hideMenu();

		Word word = event.getWord();
		// A null word, as sent on cancel, clears the shown search.
		topBar.setSearch(word == null ? null : word.getName());
	}

	public void onEvent(Event.LocationChangeEvent event) {

		if(menu.isMenuShowing())
			hideMenu();
	}

	@Override
	public void onNavBarButtonClick(final int tab) {

		// post the tab change on the next run of the message loop
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new Event.TabChangeEvent(tab));
			}
		});
	}

	/**
	 * All three fragments are added hidden in one transaction and never removed, so switching tabs
	 * keeps each fragment's state. After a re-creation the fragment manager has restored them
	 * already; those are taken up by their tags and hidden instead of adding three more.
	 */
	private void setupFragments() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		brochuresFragment = (AbstractLoadingFragment) fm.findFragmentByTag("brochures");
		if(brochuresFragment == null) {
			brochuresFragment = new BrochuresFragment();
			ft.add(R.id.container, brochuresFragment, "brochures");
		}
		ft.hide(brochuresFragment);

		shopFragment = (AbstractLoadingFragment) fm.findFragmentByTag("shop");
		if(shopFragment == null) {
			shopFragment = new ShopFragment();
			ft.add(R.id.container, shopFragment, "shop");
		}
		ft.hide(shopFragment);

		couponFragment = (AbstractLoadingFragment) fm.findFragmentByTag("coupons");
		if(couponFragment == null) {
			couponFragment = CouponListFragment.newInstance();
			ft.add(R.id.container, couponFragment, "coupons");
		}
		ft.hide(couponFragment);

		// The later transaction in switchToTab is committed after this one, so its show lands on
		// top of these hides.
		ft.commit();
	}

	public void switchToTab(int index) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Nothing is shown on the first call, so only later calls record the index and clear
		// changed.
		if(currentFragment != null) {

			ft.hide(currentFragment);
			lastFragment = index;
			changed = false;
		}

		if(index == 0) {

			// Tracking fires only on a real tab change, not when the same tab is shown again.
			if(currentFragment != brochuresFragment) {
				Tracking.track("InApp", "Open-Shelf", null);
				Tracking.sendView("Shelf");
			}

			ft.show(brochuresFragment);
			currentFragment = brochuresFragment;
		} else if(index == 1) {

			if(currentFragment != shopFragment) {
				Tracking.track("InApp", "Open-Map", null);
				Tracking.sendView("Map");
			}

			ft.show(shopFragment);
			currentFragment = shopFragment;
		} else if(index == 2) {

			if(currentFragment != couponFragment) {
				Tracking.track("InApp", "Open-Coupons", null);
				Tracking.sendView("Coupons");
			}

			ft.show(couponFragment);
			currentFragment = couponFragment;

			// Only the coupon tab checks for the tutorial and closes an open drawer.
			showTutorialIfNecessary();

			if(drawer != null && drawer.isVisible())
				drawer.toggle();
		}

		ft.commit();
		updateTopBarButtons(index);
	}

	/**
	 * Example: tab 2 gets only the user icon, id 2, on the right. Tabs 0 and 1 get the bulb, id 0,
	 * on the left and the pin, id 1, on the right.
	 */
	private void updateTopBarButtons(int selected) {

		topBar.resetLeftButtons();
		topBar.resetRightButtons();

		if(selected == 2) {
			topBar.addRightButton(R.drawable.icn_user, 2);
		}
		else {
			topBar.addLeftButton(R.drawable.icn_bulb, 0);
			topBar.addRightButton(R.drawable.icn_pin, 1);
		}
	}

	public void showTutorialIfNecessary() {

		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// The value defaults to true, so the tutorial opens on the first visit and the stored
		// false stops it from then on.
		if(prefs.getBoolean("pref_is_show_tutorial", true)) {
			startActivity(new Intent(this, TutorialActivity.class));
			prefs.edit().putBoolean("pref_is_show_tutorial", false).apply();
		}
	}

	private void handleFragmentTopBarClick() {

		// Of the three fragments, only the shop fragment reacts to top bar clicks.
		if(currentFragment == shopFragment) {
			((ShopFragment)shopFragment).onTopBarClicked();
		}
	}

	private boolean closeFragmentChildElements() {

		if(currentFragment != shopFragment) {
			return false;
		}
		else {
			return ((ShopFragment)shopFragment).closeFolder();
		}

	}

	public void hideNavBar(boolean hide) {

		if(navbar != null)
			navbar.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onDrawerShareClick() {

		// Shares a link built from string resources through the Facebook share dialog.
		final ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(getString(R.string.share_app_url)))
				.setContentDescription(getString(R.string.share_app_description))
				.setContentTitle(getString(R.string.share_app_title))
				.build();

		ShareDialog.show(this, content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_OK carries the chosen Word in "word", and cancel posts a null word so the search
		// is cleared; any other result code posts nothing.
		if(requestCode == 2) {

			if(resultCode == RESULT_OK) {

				Word word = (Word) data.getSerializableExtra("word");
				EventBus.getDefault().post(new Event.SearchEvent(word));
			}
			else if(resultCode == RESULT_CANCELED)
				EventBus.getDefault().post(new Event.SearchEvent(null));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showLocations() {

		// The menu opens 250 ms after onButtonClick has called drawer.hide().
		menu.postDelayed(new Runnable() {
			@Override
			public void run() {

				menu.showSecondaryMenu();
				Tracking.sendView("Location");
			}
		}, 250);
	}

	private void showSettings() {

		menu.postDelayed(new Runnable() {
			@Override
			public void run() {

				Tracking.track("InApp", "Open-Filter", null);
				Tracking.sendView("Search");

				menu.showMenu();
			}
		}, 250);
	}

	private void hideMenu() {

		// Returns to the content, closing whichever menu is open, after 150 ms.
		menu.postDelayed(new Runnable() {
			@Override
			public void run() {

				menu.showContent();
			}
		}, 150);
	}
}
