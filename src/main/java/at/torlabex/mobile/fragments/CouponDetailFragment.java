/*
 * Shows one coupon code's details and lets the user act on it, loading the row through a
 * CursorLoader keyed by the uid passed in the fragment arguments. onCreateView inflates and wires
 * the views, then starts the loader. onLoadFinished builds couponCodeDs from the first row and
 * fills the image, texts, section views and share intent. The main button branches on coupon type:
 * cashback opens a one-time tutorial or the camera, coupon opens the barcode screen, and success
 * in either screen finishes the host activity. The click handlers on the two buttons do nothing
 * until a load has set couponCodeDs.
 */
package at.torlabex.mobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import at.torlabex.android.view.ProgressLoadingListener;
import at.torlabex.mobile.BarcodeActivity;
import at.torlabex.mobile.PhotoActivity;
import at.torlabex.mobile.PhotoTutorialActivity;
import at.torlabex.mobile.R;
import at.torlabex.mobile.analytics.EventHelper;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.Image;
import at.torlabex.mobile.util.App;
import at.torlabex.mobile.views.CouponDetailSectionView;
import at.torlabex.mobile.views.ObservableScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Serves as the loader callback for the coupon-code query and as the scroll listener that moves
 * the header container for the parallax effect.
 */
public class CouponDetailFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ObservableScrollView.Callbacks {

    private static final String TAG = CouponDetailFragment.class.getSimpleName();

    /**
     * The same key is used in the fragment arguments and in the bundle handed to the loader, so
     * onCreateLoader can read the uid.
     */
    public static final String ARG_COUPON_CODE_UID = "couponCodeUid";
    /**
     * Request codes tell the results apart in onActivityResult, so this value, the tutorial code
     * and REQUEST_PHOTO must stay distinct.
     */
    private static final int REQUEST_BARCODE = 1337;
    private static final int SHOW_TUTORIAL_REQUEST_CODE = 3425;
    /**
     * The header moves at half the scroll speed; for example scrollY 200 gives a translation of
     * 100 pixels.
     */
    private static final float PARALAXE_FACTOR = 0.5f;
    /**
     * Flag in the activity's private preferences; once true, taking a cashback photo goes straight
     * to the camera instead of the tutorial.
     */
    private static final String PREF_TUTORIAL_DISPLAYED = "pref_tutorial_displayed";

    /**
     * @param couponCodeUid uid of the coupon code to show
     */
    public static CouponDetailFragment newInstance(String couponCodeUid) {
        // Storing the uid in the arguments bundle lets it survive the fragment being recreated by
        // the framework.
        CouponDetailFragment fragment = new CouponDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_COUPON_CODE_UID, couponCodeUid);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Assigned only in onLoadFinished and stays null until the query returns a cursor that
     * App.validate accepts.
     */
    private CouponCodeDataSet couponCodeDs;

    private RelativeLayout parallaxeView;
    private ImageView nivProduct;
    private ProgressBar prgProduct;
    private LinearLayout llSectionHolder;
    private Button btnTakePhoto;
    private Button btnCop;
    private TextView txtDiscount;
    private TextView txtDiscountLabel;
    private TextView txtTutorial;
    private TextView txtValid;
    private TextView txtAmount;
    private TextView txtMerchant;
    private TextView txtHeadline;
    /**
     * Redeems left from the last load, forwarded to PhotoActivity; it is 0 until data arrives.
     */
    private int amount;

    private View rootView;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would never run and the share item would not
        // appear.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_coupon_detail, container, false);

        initUi();

        setListener();

        // get arguments and start reloader
        Bundle args = new Bundle();
        // Copies the uid into a fresh bundle, which onCreateLoader reads back under the same key.
        args.putString(ARG_COUPON_CODE_UID, getArguments().getString(ARG_COUPON_CODE_UID));

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, args, this);

        return rootView;
    }

    private void initUi() {
        // Registers this fragment so scroll changes reach onScrollChanged.
        ObservableScrollView observableScrollView = (ObservableScrollView) rootView.findViewById(R.id.coupon_detail_scroll_view);
        observableScrollView.setCallbacks(this);

        parallaxeView = (RelativeLayout) rootView.findViewById(R.id.coupon_detail_container);

        nivProduct = (ImageView) rootView.findViewById(R.id.coupon_detail_image);
        prgProduct = (ProgressBar) rootView.findViewById(R.id.coupon_detail_progress_bar);

        btnTakePhoto = (Button) rootView.findViewById(R.id.coupon_detail_take_photo_btn);
        btnCop = (Button) rootView.findViewById(R.id.coupon_detail_cop_btn);

        // txtDiscount receives the value text in onLoadFinished, while txtDiscountLabel is only
        // made visible for cashback coupons.
        txtDiscount = (TextView) rootView.findViewById(R.id.coupon_detail_coupon_value_label);
        txtDiscountLabel = (TextView) rootView.findViewById(R.id.coupon_detail_discount);
        txtMerchant = (TextView) rootView.findViewById(R.id.coupon_detail_merchant);
        txtHeadline = (TextView) rootView.findViewById(R.id.coupon_detail_headline);
        txtTutorial = (TextView) rootView.findViewById(R.id.coupon_detail_tutorial);
        txtValid = (TextView) rootView.findViewById(R.id.coupon_detail_valid);
        txtAmount = (TextView) rootView.findViewById(R.id.coupon_detail_amount);
        llSectionHolder = (LinearLayout) rootView.findViewById(R.id.coupon_detail_section_holder);
    }

    private void setListener() {
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // couponCodeDs is assigned only in onLoadFinished: before that, or when the query
                // found no row, the tap does nothing.
                if (couponCodeDs == null) {
                    return;
                }
                // No default branch, so a coupon type other than these two leaves the tap without
                // effect.
                switch (couponCodeDs.getCouponType()) {
                    case CASHBACK:
                        // A true result means the tutorial was launched instead; the camera then
                        // starts from onActivityResult once the tutorial returns RESULT_OK.
                        if (!showTutorialForFirstTime())
                            startCamera();
                        break;
                    case COUPON:
                        // prepare barcode
                        EventHelper.event(R.string.ga_category_coupon, R.string.ga_action_show, couponCodeDs.getCoupon());

                        // Without a coupon code only the analytics event is sent and no screen
                        // opens.
                        if (couponCodeDs.getCouponCode() != null) {
                            Intent barcodeIntent =
                                    BarcodeActivity.newIntent(getActivity(), couponCodeDs.getCoupon(), couponCodeDs);
                            startActivityForResult(barcodeIntent, REQUEST_BARCODE);
                            getActivity().overridePendingTransition(R.anim.intent_slide_up_in, R.anim.intent_slide_right_out);
                        }
                        break;
                }

            }
        });

        btnCop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dynamic dialog create
                if (couponCodeDs != null && couponCodeDs.getCoupon() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.coupon_alert_conditions);
                    // Terms are stored as HTML and rendered into the dialog message.
                    builder.setMessage(Html.fromHtml(couponCodeDs.getCoupon().getTerms()));
                    builder.setPositiveButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // The message view is looked up after show(), because the dialog's content
                    // views exist only once it is shown; the link movement method makes links in
                    // the terms tappable.
                    final TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    dialog.show();
                }
            }
        });
    }

    /**
     * Expects couponCodeDs to be set; both callers reach it only after a load, through the
     * take-photo tap or the tutorial result.
     */
    private void startCamera() {
        EventHelper.event(R.string.ga_category_coupon, R.string.ga_action_camera, couponCodeDs.getCoupon());

        if (couponCodeDs.getCouponCode() != null) {
            // Passes the code id, coupon uid, brand, remaining redeems and cashback value; a
            // missing coupon code means nothing opens.
            Intent intent = PhotoActivity.newIntent(getActivity(), couponCodeDs.getCouponCode().getId(),
                    couponCodeDs.getCoupon().getUid(), couponCodeDs.getCoupon().getBrand(), amount,
                    couponCodeDs.getCoupon().getCashbackValue());
            startActivityForResult(intent, REQUEST_PHOTO);

            getActivity().overridePendingTransition(R.anim.intent_slide_up_in, R.anim.intent_slide_right_out);
        }
    }
    private static final int REQUEST_PHOTO = 7331;


    /**
     * starts the tutorial if not already seen
     * @return false if tutorial was seen before
     */
    private boolean showTutorialForFirstTime() {
        boolean showTutorial = false;
        SharedPreferences sharedPreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // A missing key reads as false, so on a fresh install the tutorial is shown.
        if (sharedPreferences.getBoolean(PREF_TUTORIAL_DISPLAYED, false) == false) {
            showTutorial = true;
        }

        if (showTutorial) {
            displayTutorial();
            // The flag is written when the tutorial is launched, not when it finishes, so leaving
            // it without RESULT_OK still counts as seen and the next tap opens the camera
            // directly.
            sharedPreferences.edit().putBoolean(PREF_TUTORIAL_DISPLAYED, true).apply();
        }

        return showTutorial;
    }

    private void displayTutorial() {
        Intent intent = PhotoTutorialActivity.newIntent(getActivity());
        startActivityForResult(intent, SHOW_TUTORIAL_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Only an OK result from the tutorial continues to the camera; a cancel returns to
            // this screen.
            case SHOW_TUTORIAL_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                    startCamera();
                break;

            case REQUEST_BARCODE:
            case REQUEST_PHOTO:
                // A successful barcode or photo flow closes the host activity and leaves the
                // detail screen.
                if (resultCode == Activity.RESULT_OK)
                    getActivity().finish();
                break;
        }
    }

    private ShareActionProvider mShareActionProvider;
    private MenuItem sharingItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.coupon_detail, menu);
        sharingItem = menu.findItem(R.id.menu_item_share);
        // Rebuilt on every options menu creation, so the provider reference follows the latest
        // menu.
        mShareActionProvider = (ShareActionProvider) sharingItem.getActionProvider();
        mShareActionProvider
                .setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                        // Logs the share only once coupon data has loaded.
                        if (couponCodeDs != null) {
                            EventHelper.event(R.string.ga_category_share,
                                    new int[]{R.string.ga_action_coupon, R.string.ga_action_code},
                                    couponCodeDs.getCoupon());
                        }
                        return false;
                    }
                });

        // Set default share intent
        setShareIntent(getDefaultShareIntent());
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    private Intent getDefaultShareIntent() {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        if (couponCodeDs != null && couponCodeDs.getCoupon() != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, couponCodeDs.getCoupon().getShareSubject());
            String inviteId = App.getInstance().getInvitationCode();
            // An empty invitation code adds no suffix; a code "abc" gives "?invite=abc" appended
            // to the link.
            String invite = inviteId.isEmpty() ? "" : "?invite=" + inviteId;
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    couponCodeDs.getCoupon().getShareText().replace("//", "\n").concat("\n") + couponCodeDs.getCoupon().getShareLink() + invite);
        } else {
            // Without coupon data the share text is an empty string.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
        }
        return sharingIntent;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The key column is aliased to _id, the name cursor-based components expect; the JSON
        // columns are the raw data CouponCodeDataSet is built from.
        String[] projection = new String[] {
                "couponCodes._id AS _id",
                "jsonCouponCode",
                "jsonTransaction",
                "jsonBalance",
                "jsonCoupon"
        };
        String selection = "couponCodeUid=?";
        // String.valueOf turns a null uid into the text "null", so the query then simply matches
        // no row.
        String selectionArgs[] = {String.valueOf(args.getString(ARG_COUPON_CODE_UID))};

        // Constructs a loader that queries the database of possible couponCodes views
        return new CursorLoader(getActivity(), CouponCodeDataSet.CONTENT_URI, projection,
                selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // When App.validate rejects the cursor the views keep whatever they showed before.
        if (App.validate(data)) {
            // Only the first row is read; the selection matches on one uid.
            data.moveToFirst();
            couponCodeDs = new CouponCodeDataSet(data);
            Coupon coupon = couponCodeDs.getCoupon();

            setShareIntent(getDefaultShareIntent());
            // Forces the options menu to be recreated so the share provider picks up the loaded
            // coupon.
            getActivity().invalidateOptionsMenu();

            final Resources res = getActivity().getResources();

            int width = App.getInstance().getDeviceWidth();
            // The image URL is requested for the device width so the product image fits the
            // screen.
            String url = coupon.getImageUrl(width, Image.ImageType.PRODUCT, Image.ImageVariant.SMARTPHONE);
            ImageLoader.getInstance().displayImage(url, nivProduct, new ProgressLoadingListener(prgProduct));

            App.setTextView(txtMerchant, coupon.getBrand());
            App.setTextView(txtHeadline, coupon.getProduct());

            switch (couponCodeDs.getCouponType()) {
                case CASHBACK:
                    btnTakePhoto.setText(R.string.coupon_take_photo);
                    txtTutorial.setText(R.string.cashback_tutorial);
                    txtTutorial.setVisibility(View.VISIBLE);
                    txtTutorial.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help_outline_white_18dp, 0, 0, 0);
                    txtTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            displayTutorial();
                        }
                    });
                    txtDiscountLabel.setVisibility(View.VISIBLE);
                    break;

                case COUPON:
                    btnTakePhoto.setText(R.string.coupon_open);

                    // overwrite drawable left of text
                    Drawable drawBarcodeLeft = getActivity().getResources().getDrawable(R.drawable.ic_local_offer_white_18dp);
                    // Reuses the bounds of the button's existing left drawable, so the layout must
                    // give the button a left drawable.
                    drawBarcodeLeft.setBounds(btnTakePhoto.getCompoundDrawables()[0].getBounds());
                    btnTakePhoto.setCompoundDrawables(drawBarcodeLeft, null, null, null);

                    txtTutorial.setVisibility(View.GONE);
                    break;
            }

            // if cashback-value is set use it
            if (coupon.getCashbackValue() > 0) {
                App.setTextView(txtDiscount, App.currencySignFormat.format(coupon.getCashbackValue()));
            } else { // fallback
                String discount = coupon.getDiscount();
                if (App.validate(discount)) {
                    discount = discount.replaceAll(" ", "<br>");
                    App.setTextView(txtDiscount, Html.fromHtml(discount));
                } else {
                    App.setTextView(txtDiscount, "");
                }
            }

            // More than one valid day uses the day-count string; one day or less shows the
            // valid-today text.
            if (coupon.getValidDays() > 1) {
                txtValid.setText(Html.fromHtml(String.format(res.getString(R.string.coupon_detail_valid), couponCodeDs.getCoupon().getValidDays())));
            } else {
                txtValid.setText(String.format(res.getString(R.string.coupon_overview_valid_today)));
            }

            // set amount text
            amount = coupon.getRedeemsLeft();
            // 0 shows sold out; 1, or any coupon not in a campaign, shows the single text;
            // otherwise the count is formatted in, e.g. 5 redeems in a campaign shows the amount
            // string with 5.
            if (amount == 0) {
                txtAmount.setText(getString(R.string.coupon_sold_out));
            } else if (amount == 1 || !coupon.isCampaigning()) {
                txtAmount.setText(getString(R.string.coupon_overview_amount_single));
            } else {
                txtAmount.setText(String.format(getString(R.string.coupon_overview_amount), amount));
            }

            // Clearing first keeps a reload of the same loader from stacking duplicate sections.
            llSectionHolder.removeAllViews();

            if (App.validate(coupon.getCampaginText())) {
                CouponDetailSectionView campaignView = new CouponDetailSectionView(getActivity(), R.string.coupon_detail_campaign, coupon.getCampaginText(), CouponDetailSectionView.TextFormat.HTML);
                llSectionHolder.addView(campaignView);
            }

            if (App.validate(coupon.getHowto())) {
                CouponDetailSectionView howtoView = new CouponDetailSectionView(getActivity(), R.string.coupon_detail_howto, coupon.getHowto(), CouponDetailSectionView.TextFormat.HTML);
                llSectionHolder.addView(howtoView);
            }

            if (App.validate(coupon.getCompanyInfo())
                    || App.validate(coupon.getContact())) {
                StringBuilder sb = new StringBuilder();
                if (App.validate(coupon.getCompanyInfo())) {
                    sb.append(coupon.getCompanyInfo());
                }
                if (App.validate(coupon.getContact())) {
                    sb.append("<br><br>").append("<a href='http://").append(coupon.getContact()).append("'>").append(coupon.getContact()).append("</a>");
                }
                CouponDetailSectionView aboutView = new CouponDetailSectionView(getActivity(), R.string.coupon_detail_company, sb.toString(), CouponDetailSectionView.TextFormat.HTML);
                llSectionHolder.addView(aboutView);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Moves the header container down by half the scroll offset, so it scrolls up slower than
        // the content.
        parallaxeView.setTranslationY(scrollY * PARALAXE_FACTOR);
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent() {

    }
}
