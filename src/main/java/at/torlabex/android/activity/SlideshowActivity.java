/*
 * Shows every page of a brochure in a swipeable pager, with a thumbnail indicator, an indicator
 * bar, and a top bar holding the page label and the back, map and share buttons. createIntent
 * packs the brochure, an optional product and a start page as extras. onCreate reads them, wires
 * up the views and calls initData, which attaches the adapter, picks the first page and syncs the
 * indicator and label. Swipes reach onPageScrollStateChanged, which rescales and resets page
 * fragments and moves currentIndex, and onPageSelected, which tracks the view after a delay.
 * Indicator taps steer the pager back through onIndicatorChange.
 */
package at.torlabex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import at.torlabex.android.R;
import at.torlabex.android.dialog.ShareSelectionDialogFragment;
import at.torlabex.android.fragment.SlideshowItemFragment;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.WordsPages;
import at.torlabex.android.tool.Tracking;
import at.torlabex.android.view.EnableDisableViewPager;
import at.torlabex.android.view.ThumbIndicator;
import at.torlabex.android.view.ThumbIndicatorBar;
import at.torlabex.android.view.TopBarView;
import at.torlabex.mobile.util.App;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.collect.Iterables;
import com.zenvavo.common.util.DepthPageTransformer;
import com.zenvavo.common.util.Logger;

import io.segment.android.Analytics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A slideshow activity displaying all pages of a brochure
 */
public class SlideshowActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        ShareSelectionDialogFragment.OnShareSelectedListener, ThumbIndicator.OnIndicatorChangeListener, TopBarView.OnTopBarClickListener {
    /**
     * Zero-based index of the page the pager last settled on; onPageScrollStateChanged compares
     * the new position against it to detect a real page change.
     */
    private int currentIndex;
    private Brochure brochure;
    private Product product;
    private EnableDisableViewPager pager;
    private SlideshowAdapter adapter;
    private ThumbIndicator indicator;
    private View indicatorBackground;
    private TopBarView topBar;
    private Resources resources;
    private ThumbIndicatorBar indicatorBar;

    /**
     * When true, finish opens MainActivity before closing, so the user does not leave the app.
     */
    private boolean startMainActivity;


    /**
     * Debounces page-view tracking; onPageSelected replaces it each time because a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer = new Timer();

    /**
     * Create an intent with brochure data
     *
     * @param context  calling context
     * @param brochure required brochure data
     * @param product  optional product data
     * @return the generated intent
     */
    public static Intent createIntent(final Context context, final Brochure brochure, final Product product) {
        // Passes page 0, which initData treats as unset and replaces with getInitialPageIndex.
        return createIntent(context, brochure, product, 0);
    }

    /**
     * Create an intent with brochure data
     *
     * @param context  calling context
     * @param brochure required brochure data
     * @param product  optional product data
     * @param page     initial page index
     * @return the generated intent
     */
    public static Intent createIntent(final Context context, final Brochure brochure, final Product product, final int page) {
        final Intent intent = new Intent(context, SlideshowActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putSerializable("brochure", brochure);
        if (product != null) {
            // Product is optional; without it the extra is absent and onCreate reads null.
            bundle.putSerializable("product", product);
        }
        // Zero-based page index; 0 lets initData choose the page from the search words or the
        // product.
        bundle.putInt("page", page);

        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        setContentView(R.layout.activity_slideshow);

        resources = getResources();

        // get brochure data from intent
        final Intent intent = getIntent();

        // The brochure extra is required, because initData, the adapter and the share handlers all
        // call its methods.
        brochure = (Brochure) intent.getSerializableExtra("brochure");
        product = (Product) intent.getSerializableExtra("product");
        currentIndex = intent.getIntExtra("page", 0);
        // Opened without the main screen (e.g. from a push), finishing returns to it.
        startMainActivity = !MainActivity.isRunning;

        topBar = (TopBarView) findViewById(R.id.top_bar);
        topBar.setOnTopBarClickListener(this);
        topBar.setCustomBackground(R.drawable.gradient);

        // The ids 0, 1 and 2 given here are the values onButtonClick switches on: back, map and
        // share.
        topBar.addLeftButton(R.drawable.ic_back_arrow, 0);
        topBar.addRightButton(R.drawable.ic_map_pin, 1);
        topBar.addRightButton(R.drawable.ic_share_arrow, 2);

        // Created here but attached to the pager only in initData.
        adapter = new SlideshowAdapter(getSupportFragmentManager());

        pager = (EnableDisableViewPager) findViewById(R.id.view_pager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.setPageMargin(resources.getDimensionPixelSize(R.dimen.slideshow_page_margin));

        indicator = (ThumbIndicator) findViewById(R.id.indicator);
        indicatorBar = (ThumbIndicatorBar) findViewById(R.id.indicator_bar);
        indicatorBackground = findViewById(R.id.indicator_bg);

        // fill the views with data
        initData();

        //Track brochure view as Adjust conversion event
        Adjust.trackEvent(App.isUserLoggedIn() ? getString(R.string.adjust_brochure_open_registered) : getString(R.string.adjust_brochure_open_unregistered));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume(this);
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
        if (!App.isUserLoggedIn()) {
            App.getInstance().logoutFromFacebook();
        }
    }

    /**
     * Initializes adapter and controls
     */
    private void initData() {
        Tracking.track("Brochure", "Open-Brochure", brochure.getMerchant().getName(), Long.toString(brochure.getId()));

        // tracking
        App.getInstance().getApiHelper().postTrackingBrochure(brochure.getId(), brochure.getMerchant().getSlug(), "Open-Brochure");

        Tracking.sendView("Brochure");

        // The adapter must be attached before setCurrentItem, so the pager knows the page count.
        pager.setAdapter(adapter);

        // set scale for initial display of image
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {

                // After 150 ms the current page's fragment usually exists; getPagerFragment
                // returns null otherwise, and the scale update is then skipped.
                SlideshowItemFragment fragment = getPagerFragment(pager.getCurrentItem());
                if (fragment != null) {
                    fragment.updateScale();
                }
            }
        }, 150);

        // An index of 0 counts as unset, so even an explicit request for the first page goes
        // through getInitialPageIndex. For example, if the first search-word page is 5, the index
        // becomes 4.
        if (currentIndex == 0) {
            currentIndex = getInitialPageIndex();
        }

        // Thumbnail URLs at the indicator's pixel size; the same list feeds both the indicator and
        // the bar.
        List<String> pages = brochure.getAllPageUrls(getThumbSize());
        indicator.setData(pages, currentIndex);
        indicator.setOnIndicatorChangeListener(this);

        indicatorBar.setData(pages);

        // Jumps without animation. The listener is registered afterwards, so this first jump is
        // not reported as a page selection.
        pager.setCurrentItem(currentIndex, false);
        pager.setOnPageChangeListener(this);

        updateTopBar(currentIndex);
    }

    /**
     * Turns a one-based page number into a pager index, preferring the first words-page entry,
     * then the product's page, then 0. For example, a product on page 3 with no words gives 2.
     */
    private int getInitialPageIndex() {

        List<WordsPages> words = brochure.getWordsPages();
        if (words != null && words.size() > 0) {
            return Iterables.getFirst(words, null).getPage() - 1;
        }
        else if (product != null) {
            return product.getPage() - 1;
        }
        return 0;
    }


    @Override
    public void finish() {
        // startMainActivity is set in onCreate when MainActivity was not running. The back button
        // also ends up here through onButtonClick.
        if (startMainActivity) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }

    /**
     * Toggles visibility of all overlays
     */
    public void toggleOverlay() {
        // The indicator's visibility stands for all four overlays, because hide and show always
        // switch them together.
        if (indicator.getVisibility() == View.VISIBLE) {
            hide();
        }
        else {
            show();
        }
    }

    /**
     * Hides all overlays
     */
    public void hide() {
        // One fade-out instance is shared by the four views. Each view is then set GONE, so it
        // stops taking space and receiving touches.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0);
        animation.setDuration(500);
        indicator.startAnimation(animation);
        indicator.setVisibility(View.GONE);

        indicatorBar.startAnimation(animation);
        indicatorBar.setVisibility(View.GONE);

        indicatorBackground.startAnimation(animation);
        indicatorBackground.setVisibility(View.GONE);

        topBar.startAnimation(animation);
        topBar.setVisibility(View.GONE);
    }

    /**
     * Mirror of hide: it fades the same four views in and makes them VISIBLE.
     */
    private void show() {
        AlphaAnimation animation = new AlphaAnimation(0, 1.0f);
        animation.setDuration(500);
        indicator.startAnimation(animation);
        indicator.setVisibility(View.VISIBLE);

        indicatorBar.startAnimation(animation);
        indicatorBar.setVisibility(View.VISIBLE);

        indicatorBackground.startAnimation(animation);
        indicatorBackground.setVisibility(View.VISIBLE);

        topBar.startAnimation(animation);
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only once scrolling settles, so pages passed during a fling are neither rescaled
        // nor reset.
        if (state == ViewPager.SCROLL_STATE_IDLE) {

            int newIndex = pager.getCurrentItem();
            SlideshowItemFragment fragment = getPagerFragment(newIndex);
            if (fragment != null) {
                fragment.updateScale();
            }

            // On a real change, the fragment being left is reset before currentIndex moves. For
            // example, going from index 2 to 3 resets page 2 and sets the label to "4" of the
            // total.
            if (currentIndex != newIndex) {

                SlideshowItemFragment currentFragment = getPagerFragment(currentIndex);
                if (currentFragment != null) {
                    currentFragment.reset();
                }

                currentIndex = newIndex;
                updateTopBar(currentIndex);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int page) {
        // delayed tracking of selected page
        timer.cancel();
        // Swiping through several pages within 500 ms cancels the earlier tasks, so only the last
        // selection is tracked. The task runs on the timer's thread, not the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Tracking.track("Brochure", "Click-Brochure", brochure.getMerchant().getName(), Long.toString(brochure.getId()));
                App.getInstance().getApiHelper().postTrackingBrochure(brochure.getId(), brochure.getMerchant().getSlug(), "Click-Brochure");
            }
        }, 500);

        // Keeps the thumbnail indicator in step with swipes, not only with its own taps.
        indicator.setProgress(page);
    }

    @Override
    public void onIndicatorChange(int page) {
        // The label updates at once. currentIndex still changes only when the scroll settles, so
        // the page being left is reset then.
        pager.setCurrentItem(page, true);
        updateTopBar(page);

    }

    public void disableViewPager() {
        pager.disable();
    }

    public boolean isPagerEnabled() {
        return pager.isEnabled();
    }

    /**
     * Hands a touch event, with the zoom flag, to the pager's own onTouchEvent overload. Any
     * exception is logged and dropped so the caller carries on.
     */
    public void propagateEvent(MotionEvent e, boolean isZooming) {
        try {
            pager.onTouchEvent(e, isZooming);
        }
        catch (Exception ee) {
            Log.e("Test", "Negative offset", ee);
        }
    }

    public void enableViewPager() {
        pager.enable();
    }

    @Override
    public void onCancelSearchClick() {
        // ignore
    }

    @Override
    public void onSearchClick() {
        // ignore
    }

    @Override
    public void onLogoClick() {
        // ignore
    }

    @Override
    public void onButtonClick(int index) {
        // Each case matches an id passed to addLeftButton or addRightButton in onCreate.
        switch (index) {
            case 0:
                // Goes through the overridden finish, so MainActivity may be opened first.
                finish();
                break;

            case 1:
                Intent intent = new Intent(this, BrochureMapActivity.class);
                intent.putExtras(BrochureMapActivity.createBundle(brochure));
                startActivity(intent);
                break;

            case 2:
                // This activity implements the dialog's OnShareSelectedListener through
                // onFacebookShareSelected and onMoreShareSelected below.
                ShareSelectionDialogFragment dialog = ShareSelectionDialogFragment.createInstance();
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
                break;

        }
    }

    @Override
    public void onFacebookShareSelected() {
        // trigger facebook sharing
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(brochure.getLink())).setContentDescription(getString(R.string.share_msg)).setContentTitle(brochure.getName()).build();
        // Shares the brochure link, with its name as the title and the app's share message as the
        // description.
        ShareDialog.show(this, content);

    }

    @Override
    public void onMoreShareSelected() {

        // A plain-text send intent carrying the brochure name as the subject and its link as the
        // body.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, brochure.getName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, brochure.getLink());
        startActivity(sharingIntent);

    }

    /**
     * Returns the thumbnail size for bottom indicator
     */
    private int getThumbSize() {
        return resources.getDimensionPixelSize(R.dimen.slideshow_thumb_size);
    }

    private void updateTopBar(final int currentItem) {

        // Fills the label resource with a one-based page number and the total. For example, index
        // 0 of a 12-page brochure gives the arguments 1 and 12.
        String text = resources.getString(R.string.slideshow_index, currentItem + 1, brochure.getPageCount());
        topBar.setLabel(text);
    }

    private SlideshowItemFragment getPagerFragment(int index) {
        try {
            // Returns the fragment the state adapter already holds for this position, or builds
            // one through getItem. Any exception yields null, so callers skip their update.
            Object item = adapter.instantiateItem(pager, index);
            if ((item != null) && (item instanceof SlideshowItemFragment)) {
                Logger.d("Found fragment for " + index);
                return (SlideshowItemFragment) item;
            }
            Logger.d("Failed fragment for " + index);
        }
        catch (Exception e) {
            Logger.d("Failed fragment for " + index + " with exception");
            //ignore
        }
        return null;
    }


    /**
     * Slideshow pager adapter
     */
    private class SlideshowAdapter extends FragmentStatePagerAdapter {

        public SlideshowAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public SlideshowItemFragment getItem(int i) {
            // Pages are one-based on the brochure and zero-based in the pager, so index i asks for
            // page i + 1, at 1080 pixels.
            String url = brochure.getPageUrl(1080, i + 1);
            return SlideshowItemFragment.newInstance(url);
        }

        @Override
        public int getCount() {
            // The brochure's page count sets the pager's range and the total shown in the top bar
            // label.
            return brochure.getPageCount();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d("Gallery destroyed.");
        // A page tracking still pending does not outlive the slideshow.
        timer.cancel();
        super.onDestroy();
        
    }
}
