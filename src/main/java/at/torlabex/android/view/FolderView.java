/*
 * Shows the shops picked on the map search in a ViewFlipper whose child 0 is a grid of shops and
 * whose child 1 holds the details of one shop. show() opens at the details when given exactly one
 * shop and at the grid otherwise. A grid tap fills the details and slides forward, and the back
 * button slides back and rebuilds the grid title and panel text. Opening details records the shop
 * in detailShop and asks the web service for the merchant's brochures, and the answer reaches the
 * shelf row only if detailShop is still that shop. hide() fades out and tells the close listener.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.torlabex.android.R;
import at.torlabex.mobile.CouponDetailActivity;
import at.torlabex.android.activity.SlideshowActivity;
import at.torlabex.android.adapter.OnShelfItemClickListener;
import at.torlabex.android.adapter.ShelfItemDividerAdapter;
import at.torlabex.android.adapter.ShopOverviewAdapter;
import at.torlabex.android.model.Brochure;
import at.torlabex.android.model.Coupon;
import at.torlabex.android.model.Product;
import at.torlabex.android.model.ShelfItem;
import at.torlabex.android.model.ShelfRow;
import at.torlabex.android.model.Shop;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;
import at.torlabex.android.tool.Tracking;
import at.torlabex.android.tool.Utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvavo.common.location.LocationProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lucasr.twowayview.TwoWayView;

/**
 * The view for the detail screen during on the map search.
 * Realized with a flipper and has to different page. The first page displays an overview, the second page displays the details for a selected shop.
 */
public class FolderView extends LinearLayout implements View.OnClickListener, OnItemClickListener, OnShelfItemClickListener {

    /**
     * Shared web service instance, used only by loadBrochures.
     */
    private WebService webservice;
    private Resources resources;
    private Context context;

    /**
     * Fade in and fade out for the whole view, played by show and hide; page changes use the
     * flipper's own slide animations instead.
     */
    private Animation inAnimation;
    private Animation outAnimation;

    private ViewFlipper flipper;


    private ImageButton backButton;
    private ImageButton closeButton;
    private TwoWayView detailShelfRow;
    private TextView detailEmptyShelfRow;
    /**
     * Feeds detailShelfRow; it is cleared on each details open and refilled from the brochure
     * answer.
     */
    private ShelfItemDividerAdapter detailItemAdapter;

    private GridView overviewGrid;
    /**
     * Holds the shops of the grid; item 0 supplies the address shown in the panel on the overview
     * page.
     */
    private ShopOverviewAdapter overviewAdapter;

    private DisplayImageOptions imageOptions;
    private TextView title;


    private ImageView detailIcon;
    private TextView detailAddress;
    private TextView detailAddressSub;
    private TextView detailTimes;
    private TextView detailPhone;
    private TextView detailDistance;
    private ShelfPanelView panel;

    /**
     * Optional; hide calls it after the view turns invisible, and a null listener is skipped.
     */
    private FolderOnCloseListener closeListener;

    /**
     * Shop whose details are on screen; the brochure callbacks compare against it to drop answers
     * for a shop the user has already left.
     */
    private Shop detailShop;

    public interface FolderOnCloseListener {
        public void onFolderClosed();
    }

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        webservice = WebService.getInstance(context);
        resources = context.getResources();
        this.context = context;

        // Rounded-corner image options for the shop logo, built from the product_image_size
        // dimension in pixels.
        int cornerSize = resources.getDimensionPixelSize(R.dimen.product_image_size);
        imageOptions = Utils.getRoundedCornersImageOptions(cornerSize);

        init(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }

    private void init(Context context) {
        // Attaches the folders layout to this view, so the findViewById calls below search inside
        // it.
        LayoutInflater.from(context).inflate(R.layout.folders, this, true);

        title = (TextView) findViewById(R.id.title);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        closeButton = (ImageButton) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        flipper = (ViewFlipper) findViewById(R.id.flipper);

        overviewAdapter = new ShopOverviewAdapter(context);

        overviewGrid = (GridView) findViewById(R.id.overview_grid);
        overviewGrid.setAdapter(overviewAdapter);
        overviewGrid.setOnItemClickListener(this);


        detailIcon = (ImageView) findViewById(R.id.folder_small_icon);
        detailAddress = (TextView) findViewById(R.id.folder_small_shop_address);
        detailAddressSub = (TextView) findViewById(R.id.folder_small_shop_address_sub);
        detailTimes = (TextView) findViewById(R.id.folder_small_times);

        detailPhone = (TextView) findViewById(R.id.folder_small_phone);
        // Links in this field are drawn black instead of in the theme's link color.
        detailPhone.setLinkTextColor(Color.BLACK);

        detailDistance = (TextView) findViewById(R.id.folder_small_distance);


        detailShelfRow = (TwoWayView) findViewById(R.id.folder_small_shelf_row_list);
        detailShelfRow.setOverScrollMode(TwoWayView.OVER_SCROLL_NEVER);
        detailShelfRow.setHorizontalScrollBarEnabled(false);
        // The framework neither saves nor restores this list's state; its content is refilled on
        // every setShopDetails.
        detailShelfRow.setSaveEnabled(false);


        panel = (ShelfPanelView) findViewById(R.id.folder_panel);

        detailEmptyShelfRow = (TextView) findViewById(R.id.folder_small_shelf_row_empty_list);
        // While the adapter holds nothing, this text view shows instead, carrying the loading,
        // empty or error message set elsewhere in this class.
        detailShelfRow.setEmptyView(detailEmptyShelfRow);

        detailItemAdapter = new ShelfItemDividerAdapter(context, this);
        detailShelfRow.setAdapter(detailItemAdapter);

        // Taps that land on this view rather than on a clickable child go to onClick.
        setOnClickListener(this);

        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
    }

    /**
     * Bottom edge of the panel, in the coordinates of the panel's parent layout.
     */
    public int getContainerBottom() {
        return panel.getBottom();
    }

    public void setCloseListener(FolderOnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Use this method if you want to hide the ShelfRow-List.
     */
    public void hideShelfRow() {
        // The empty view is detached before both views are set GONE, so the list's empty-state
        // handling no longer ties the text to the adapter.
        detailShelfRow.setEmptyView(null);
        detailShelfRow.setVisibility(GONE);
        detailEmptyShelfRow.setVisibility(GONE);
    }

    /**
     * Does nothing while already visible. Exactly one shop opens its details directly without a
     * slide and is tracked as a store opening; any other count fills the grid, with the shops
     * copied into a list in the set's iteration order.
     */
    public void show(Set<Shop> shops) {

        if (!isVisible()) {

            backButton.setVisibility(GONE);

            // Animations are cleared so the starting page appears at once instead of sliding in.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);

            if (shops.size() == 1) {
                flipper.setDisplayedChild(1);

                Shop shop = Iterables.getOnlyElement(shops);
                setShopDetails(shop);
                Tracking.track("Store", "Open-Store", shop.getMerchant().getName(), Long.toString(shop.getId()));
                Tracking.sendView("Store");

            } else {
                flipper.setDisplayedChild(0);

                setShopOverview(new ArrayList<>(shops));
            }

            // The fade runs as the view becomes visible; hide mirrors this with INVISIBLE, which
            // lets a later show pass its visibility check again.
            startAnimation(inAnimation);
            setVisibility(VISIBLE);
        }
    }


    public void hide() {

        if (isVisible()) {
            startAnimation(outAnimation);
            setVisibility(INVISIBLE);
            if (closeListener != null) {
                closeListener.onFolderClosed();
            }
        }
    }

    /**
     * Fills the detail page for one shop and is called from both show and a grid tap. Setting
     * detailShop first makes any brochure request still running for the previous shop stale.
     */
    private void setShopDetails(Shop shop) {
        detailShop = shop;

        title.setText(shop.getMerchant().getName());
        ImageLoader.getInstance().displayImage(shop.getLogoUrl(), detailIcon, imageOptions);

        detailAddress.setText(shop.getAddress());

        // For example zip 12345 and city Springfield give '12345 Springfield'.
        String address2 = shop.getZip() + " " + shop.getCity();
        detailAddressSub.setText(address2);

        detailTimes.setText(shop.getTimesFormatted());

        detailDistance.setText(Utils.getReadableDistance(getContext(), shop.getDistance()));

        // TextUtils.isEmpty treats null and an empty string alike, so a shop without a phone hides
        // the field.
        if (TextUtils.isEmpty(shop.getPhone())) {
            detailPhone.setVisibility(GONE);
        } else {
            detailPhone.setVisibility(VISIBLE);
            detailPhone.setText(shop.getPhone());
            addPhoneNumberLinkify(detailPhone);
        }

        // Clearing the panel text and shelf items before the request means the empty view with the
        // loading text shows until the answer arrives.
        panel.setCustomText("", "");
        detailItemAdapter.clear();

        // Without brochures no request is made and the empty view states that there are none.
        if (shop.hasBrochures()) {
            detailEmptyShelfRow.setText(R.string.detail_loading_brochures);
            loadBrochures(shop);
        } else {
            detailEmptyShelfRow.setText(R.string.empty_brochures);
        }


    }

    private void setShopOverview(ArrayList<Shop> shops) {
        overviewAdapter.set(shops);
        setShopOverviewTitleAndPanel();
    }

    /**
     * The panel's first line is the first shop's address, such as 'Main St 1, 12345 Springfield';
     * the second is the hit-count string formatted with the adapter count, such as 3 for three
     * shops.
     */
    private void setShopOverviewTitleAndPanel() {
        Shop shop = overviewAdapter.getItem(0);

        title.setText(R.string.loudspeaker_list);
        panel.setCustomText(shop.getAddress() + ", " + shop.getZip() + " " + shop.getCity(), context.getString(R.string.loudspeaker_search_hits, overviewAdapter.getCount()));
    }

    /**
     * Rebuilds the grid title and panel text, since setShopDetails replaced both, then moves to
     * child 0 with the left_incoming and right_outgoing animations.
     */
    private void flipToOverview() {
        setShopOverviewTitleAndPanel();

        backButton.setVisibility(GONE);

        flipper.setInAnimation(context, R.anim.left_incoming);
        flipper.setOutAnimation(context, R.anim.right_outgoing);
        flipper.setDisplayedChild(0);
    }

    /**
     * Makes back visible, then moves to child 1 with the right_incoming and left_outgoing
     * animations.
     */
    private void flipToDetails() {
        backButton.setVisibility(VISIBLE);

        flipper.setInAnimation(getContext(), R.anim.right_incoming);
        flipper.setOutAnimation(getContext(), R.anim.left_outgoing);
        flipper.setDisplayedChild(1);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // A back tap while the flipper reports isFlipping is ignored.
            if (!flipper.isFlipping()) {
                flipToOverview();
            }
        } else { // if user click on greyed background or close button, hide folder view
            hide();
        }
    }

    @Override
    public void onShelfItemClicked(ShelfItem item) {
        // Brochures open in the slideshow; every other item is cast to Coupon and opens its detail
        // screen by id, so only these two kinds are expected in this shelf.
        if (item instanceof Brochure) {
            Intent intent = SlideshowActivity.createIntent(getContext(), (Brochure) item, null);
            getContext().startActivity(intent);
        } else {
            Intent intent = CouponDetailActivity.newInstance(getContext(), ((Coupon) item).getId());
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onProductClicked(ShelfItem item, Product product) {
        // nothing here
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the adapter, a running flip or a null item leaves the page unchanged.
        if (overviewAdapter != null && overviewAdapter.getCount() > position) {

            // check if not on flipping
            if (flipper.isFlipping()) {
                return;
            }

            Shop shop = overviewAdapter.getItem(position);
            if (shop != null) {
                setShopDetails(shop);
                flipToDetails();
            }
        }
    }

    /**
     * Asks for the merchant's brochures near the device's current location, passing the fixed
     * "recent" argument; the callbacks run later and touch the detail page only if shop is still
     * detailShop.
     */
    private void loadBrochures(final Shop shop) {
        LocationProvider provider = LocationProvider.getInstance(getContext());

        Location location = provider.getCurrentLocation();

        webservice.getBrochuresByMerchant(new LatLng(location.getLatitude(), location.getLongitude()), "recent", shop.getMerchantId(), new DataRequestCallback<List<Brochure>>() {

            @Override
            public void onWebServiceResult(List<Brochure> result) {
                // A late answer for a shop no longer shown is dropped, here and on failure.
                if (shop != detailShop) {
                    return;
                }

                // Copies the result into a ShelfRow titled with the product_slideshow string;
                // resetting the empty text makes an empty result read as no brochures instead of
                // still loading.
                List<ShelfItem> listItems = convertToShelfItems(result);

                ShelfRow row = new ShelfRow(resources.getString(R.string.product_slideshow), listItems);
                detailItemAdapter.set(row.getItems());
                detailEmptyShelfRow.setText(R.string.empty_brochures);

                panel.setShelfRow(row, detailShelfRow);

            }

            @Override
            public void onWebServiceException(Exception ex) {
                if (shop != detailShop) {
                    return;
                }
                // Failure leaves the shelf empty, so the empty view now shows the error text.
                detailEmptyShelfRow.setText(R.string.error_show_data);
            }
        });
    }

    /**
     * Copies each Brochure into a new List<ShelfItem>, because under Java generics a
     * List<Brochure> cannot be passed where a List<ShelfItem> is expected.
     */
    private List<ShelfItem> convertToShelfItems(List<Brochure> result) {
        List<ShelfItem> listItems = Lists.newArrayList();
        Iterator<Brochure> iter = result.iterator();

        while (iter.hasNext()) {
            listItems.add(iter.next());
        }
        return listItems;
    }

    /**
     * Links phone numbers in the text; the link target has all spaces, slashes, dashes, and pre selection parts removed.
     */
    private void addPhoneNumberLinkify(TextView textView) {
        TransformFilter transformFilter = new TransformFilter() {

            @Override
            public String transformUrl(Matcher match, String url) {
                // Removes dashes, slashes, whitespace and a one-digit group in parentheses: '+12
                // (0)3 45-67/8' becomes '+12345678', so the link target is tel:+12345678.
                return url.replaceAll("-|/|\\s|(\\(\\d\\))", "");
            }
        };

        // Matches runs of digits, spaces, slashes, plus signs, parentheses and dashes; Linkify
        // prefixes each cleaned match with tel:.
        Pattern pattern = Pattern.compile("[0-9 /+()-]+");
        Linkify.addLinks(textView, pattern, "tel:", null, transformFilter);
    }

}
