/*
 * Shows shops on a Google map and opens a detail folder for the shops behind a tapped marker. Map
 * moves, location changes, search words, settings changes and tab switches set the hasToReload
 * flag and call reload. reload sends one web service request tagged with an incremented reloadId.
 * Its ShopsRequestCallback drops any response that is no longer the latest, removes the old
 * markers and groups the shops by coordinate. It then draws one marker per coordinate after the
 * shop logos load. shopMarkers links each marker to its shops so a marker click can fill the
 * folder, and lastReloadLocation survives in the saved state under "location".
 */
package at.torlabex.android.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.R;
import at.torlabex.android.activity.MainActivity;
import at.torlabex.android.model.Merchant;
import at.torlabex.android.model.MerchantManager;
import at.torlabex.android.model.Shop;
import at.torlabex.android.model.Word;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Preferences;
import at.torlabex.android.tool.Utils;
import at.torlabex.android.view.FolderView;
import at.torlabex.android.view.TorlabexLocationMapView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zenvavo.common.convenient.SimpleOnLockChangedListener;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.location.LocationUtils;
import com.zenvavo.common.util.Lock;
import com.zenvavo.common.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own listener for marker clicks on the map and for the detail folder being closed.
 */
public class ShopFragment extends AbstractLoadingFragment implements FolderView.FolderOnCloseListener, GoogleMap.OnMarkerClickListener {

    private TorlabexApplication application;

    private MainActivity mainActivity;
    private WebService webservice;
    private Preferences preferences;
    private Resources resources;
    private LocationProvider locationProvider;

    private Word searchWord;

    private TorlabexLocationMapView mapView;
    private GoogleMap map;
    private FolderView detailFolder;

    /**
     * Center of the latest reload request. The map-move listener measures the distance from this
     * point to decide when the map has moved far enough to fetch again.
     */
    private LatLng lastReloadLocation;
    /**
     * Gate for reload, which does nothing unless this is true and resets it to false before
     * requesting. Callers set it first when the shown data is stale.
     */
    private boolean hasToReload;

    /**
     * Maps each marker to the single shop it stands for, or to every shop sharing its coordinate.
     * Guava's synchronized view requires manual locking while iterating, which the response
     * callback does.
     */
    private Multimap<Marker, Shop> shopMarkers;
    /**
     * The last shop marker tapped; onFolderClosed re-centers the camera on it, so it must be set
     * before the folder can close.
     */
    private Marker clickedMarker;

    /**
     * Pixel sizes read from dimension resources in onCreate and used to place logos inside the
     * composed marker bitmaps.
     */
    private int simpleIconWidth;
    private int simpleIconTopOffset;

    private int multiIconWidth;
    private int multiIconOffset;
    private int multiIconMargin;

    private ImageSize simpleIconSize;
    private ImageSize multiIconSize;
    private DisplayImageOptions simpleImageOptions;
    private DisplayImageOptions multiImageOptions;

    /**
     * Marker frames decoded once in onCreate and reused as the base or top layer of every composed
     * marker.
     */
    private Bitmap simpleOverlay;
    private Bitmap simpleOverlayBadge;
    private Bitmap multiBackground;
    private Bitmap multiCount;
    private Bitmap multiBadge;

    /**
     * Incremented by every reload that sends a request; each callback keeps the value it was
     * created with to detect superseded responses.
     */
    private int reloadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (TorlabexApplication) getActivity().getApplication();

        preferences = Preferences.getInstance(application);
        webservice = WebService.getInstance(getActivity());
        resources = application.getResources();
        locationProvider = LocationProvider.getInstance(application);

        simpleIconWidth = resources.getDimensionPixelSize(R.dimen.map_simple_icon_width);
        simpleIconTopOffset = resources.getDimensionPixelSize(R.dimen.map_simple_icon_top_offset);

        multiIconWidth = resources.getDimensionPixelSize(R.dimen.map_multi_icon_width);
        multiIconOffset = resources.getDimensionPixelSize(R.dimen.map_multi_icon_offset);
        multiIconMargin = resources.getDimensionPixelSize(R.dimen.map_multi_icon_margin);

        simpleIconSize = new ImageSize(simpleIconWidth, simpleIconWidth);
        multiIconSize = new ImageSize(multiIconWidth, multiIconWidth);

        simpleImageOptions = Utils.getRoundedCornersImageOptions(
                resources.getDimensionPixelSize(R.dimen.map_simple_icon_corner_radius));

        multiImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new SimpleBitmapDisplayer())
                .resetViewBeforeLoading(true)
                .build();

        simpleOverlay = BitmapFactory.decodeResource(resources, R.drawable.map_simple_overlay);
        simpleOverlayBadge = BitmapFactory.decodeResource(resources, R.drawable.map_simple_overlay_badge);
        multiBackground = BitmapFactory.decodeResource(resources, R.drawable.map_multi_background);
        multiCount = BitmapFactory.decodeResource(resources, R.drawable.map_multi_count);
        multiBadge = BitmapFactory.decodeResource(resources, R.drawable.map_multi_badge);

        // HashMultimap drops a repeated marker and shop pair, and the synchronized wrapper guards
        // it against concurrent access.
        shopMarkers = Multimaps.synchronizedMultimap(HashMultimap.<Marker, Shop>create());

        // A restored state keeps the previous reload center. Otherwise the device's current
        // location becomes the first reload center.
        if (savedInstanceState != null) {
            lastReloadLocation = savedInstanceState.getParcelable("location");
            Logger.d("Restore saved instance " + lastReloadLocation);
        } else {
            Location currentLocation = locationProvider.getCurrentLocation();
            lastReloadLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            Logger.d("Nothing saved: " + lastReloadLocation);
        }
        // Retained across configuration changes, so the fields above are initialized once while
        // views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_map, container, false);

        mapView = (TorlabexLocationMapView) view.findViewById(R.id.map);
        // The map view needs the fragment lifecycle forwarded to it, starting with onCreate here
        // and continuing in the onResume, onPause, onDestroyView and onLowMemory overrides below.
        mapView.onCreate(savedInstanceState);
        mapView.setUpdateLocation(true);
        mapView.setLocationMarkerVisibility(true);
        mapView.setonMapMovedListener(new OnMapMovedListenerImpl());

        map = mapView.getMap();

        // An initialization failure is only printed, and the view is still returned.
        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        detailFolder = (FolderView) view.findViewById(R.id.detail_folder);
        detailFolder.setCloseListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putParcelable("location", lastReloadLocation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set with each new view, since a retained fragment outlives the activity it was created in.
        mainActivity = (MainActivity) getActivity();
        setLoadingMessage(R.string.load_loading_shop);

        // Each new view starts stale, so the next tab switch or search actually requests shops.
        hasToReload = true;

        initMap();
    }

    private void initMap() {
        // Only logs and retries initialization when the map is missing; the settings below are
        // still applied to the map field.
        if (mapView.getMap() == null) {
            Log.e("MapLoading", "Map not loaded");
            MapsInitializer.initialize(getActivity());
        }
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

        // Routes marker taps to onMarkerClick.
        map.setOnMarkerClickListener(this);
    }

    /**
     * Creates one marker per distinct coordinate. For example, a lone shop gets a simple logo
     * marker, while three shops at the same LatLng get one multi marker with count "3".
     */
    private void createMarker(HashMultimap<LatLng, Shop> shops) {
        Set<LatLng> locations = shops.keySet();

        for (LatLng latLng : locations) {
            Set<Shop> shopsAt = shops.get(latLng);
            if (shopsAt.size() == 1) {
                Shop shop = Iterables.get(shopsAt, 0);
                createSimpleMarker(shop);
            } else {
                createMultiMarker(shopsAt);
            }
        }
    }

    private void createSimpleMarker(final Shop shop) {
        // The marker is added only after the logo finishes loading. Only onLoadingComplete is
        // overridden, so a shop whose logo fails gets no marker.
        ImageLoader.getInstance().loadImage(shop.getLogoUrl(), simpleIconSize, simpleImageOptions, new SimpleImageLoadingListener() {
            public void onLoadingComplete(String imageUri, View view, Bitmap icon) {

                MarkerOptions markerOptions = createSimpleMarkerOptions(shop, icon);
                Marker marker = map.addMarker(markerOptions);
                shopMarkers.put(marker, shop);
            }
        });
    }

    private void createMultiMarker(final Set<Shop> shopsAt) {
        Iterator<Shop> iterator = shopsAt.iterator();

        // At most four logos are drawn in the 2x2 grid. The lock counts one step per load started,
        // and each load decreases it on success or failure.
        int numIcons = Math.min(4, shopsAt.size());
        final List<Bitmap> icons = Lists.newArrayList();

        Lock loadingLock = new Lock(numIcons);
        // onUnlock runs once all started loads have finished. Icons land in the list in completion
        // order, not iteration order.
        loadingLock.setOnLockChangedListener(new SimpleOnLockChangedListener() {
            @Override
            public void onUnlock() {
                // The count shows all shops at the spot, not only the drawn ones. For example,
                // seven shops give four logos and the text "7".
                MarkerOptions markerOptions = createComplexMarkerOptions(shopsAt, icons, Integer.toString(shopsAt.size()));

                // Null means every logo failed, and then no marker is added.
                if (markerOptions != null) {
                    Marker marker = map.addMarker(markerOptions);

                    // Every shop at the coordinate is mapped to the one marker, so tapping it
                    // lists them all in the folder.
                    for (Shop shop : shopsAt)
                        shopMarkers.put(marker, shop);
                }
            }
        });

        for (int i = 0; i < numIcons; i++) {
            Shop shop = iterator.next();

            ImageLoader.getInstance().loadImage(shop.getLogoUrl(), multiIconSize, multiImageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap icon) {
                    icons.add(icon);
                    loadingLock.decrease();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Logger.w(this, "Failed to load icon: " + imageUri);
                    loadingLock.decrease();
                }
            });
        }
    }

    private MarkerOptions createSimpleMarkerOptions(Shop shop, Bitmap icon) {
        // The canvas takes the overlay's size. The logo is centered horizontally, for example (60
        // - 40) / 2 = 10 for a 60-px overlay and a 40-px logo. It is drawn simpleIconTopOffset
        // pixels down under the overlay frame, which uses the badge variant when the shop has
        // brochures.
        int width = simpleOverlay.getWidth();
        int height = simpleOverlay.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2, simpleIconTopOffset, null);
        canvas.drawBitmap(shop.hasBrochures() ? simpleOverlayBadge : simpleOverlay, 0, 0, null);

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(shop.getLatLng());
        // Anchors near the bottom center so the bitmap's lower tip sits on the shop's coordinate.
        markerOptions.anchor(0.5f, 0.95f);
        markerOptions.icon(descriptor);

        return markerOptions;
    }

    private MarkerOptions createComplexMarkerOptions(Set<Shop> shops, List<Bitmap> icons, String count) {
        MarkerOptions markerOptions = null;

        // With no loaded logo there is nothing to draw, so null is returned and the caller skips
        // the marker.
        if (icons.size() == 0)
            return markerOptions;

        int width = multiBackground.getWidth();
        int height = multiBackground.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(multiBackground, 0, 0, null);

        for (int i = 0; i < icons.size(); i++) {
            Bitmap icon = icons.get(i);

            // Index i fills row i / 2 and column i % 2. For example, i = 3 lands at offset +
            // margin + width on both axes, the lower right cell.
            int top = multiIconOffset + ((i / 2) * (multiIconMargin + multiIconWidth));
            int left = multiIconOffset + ((i % 2) * (multiIconMargin + multiIconWidth));

            canvas.drawBitmap(icon, left, top, null);
        }

        if (haveShopsBrochures(shops))
            canvas.drawBitmap(multiBadge, 0, 0, null);

        // Centers the count background on the whole grid, whose side is two icon widths plus one
        // margin.
        int top = multiIconOffset + (multiIconMargin + multiIconWidth * 2 - multiCount.getHeight()) / 2;
        int left = multiIconOffset + (multiIconMargin + multiIconWidth * 2 - multiCount.getWidth()) / 2;

        canvas.drawBitmap(multiCount, left, top, null);

        Rect bounds = new Rect();
        Paint countPaint = new Paint();
        countPaint.setAntiAlias(true);

        countPaint.setColor(resources.getColor(android.R.color.white));
        countPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.map_multi_count_text_size));
        countPaint.getTextBounds(count, 0, count.length(), bounds);

        countPaint.setTextAlign(Paint.Align.CENTER);
        countPaint.setFakeBoldText(true);

        int x = multiBackground.getWidth() / 2;
        // y is the text baseline, placed below the first icon row. x is the horizontal center
        // because the paint aligns text to CENTER.
        int y = multiIconOffset + multiIconWidth + resources.getDimensionPixelSize(R.dimen.map_multi_count_text_offset);

        canvas.drawText(count, x, y, countPaint);

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

        markerOptions = new MarkerOptions();
        // Every shop in the set shares one coordinate, since the set came from one multimap key,
        // so any shop gives the position.
        markerOptions.position(Iterables.get(shops, 0).getLatLng());
        markerOptions.anchor(0.5f, 0.95f);
        markerOptions.icon(descriptor);

        return markerOptions;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView exists only once onCreateView has run, hence the null checks in these lifecycle
        // methods.
        if (mapView != null)
            mapView.onResumeView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPauseView();
    }

    @Override
    public void onDestroyView() {
        // The map view is torn down with the fragment's view, which a retained fragment loses on
        // every configuration change without being destroyed.
        if (mapView != null)
            mapView.onDestroyView();

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null)
            mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps on the own-location marker do nothing, yet the method still returns true, so no
        // default marker behavior runs.
        if (!mapView.isLocationMarker(marker)) {
            clickedMarker = marker;

            int mapHeight = mapView.getHeight();

            Projection projection = map.getProjection();
            LatLng position = marker.getPosition();

            Point markerScreenPosition = projection.toScreenLocation(position);

            Drawable markerIcon = getResources().getDrawable(R.drawable.map_simple_overlay);
            // Picks the new camera center so the marker ends up containerBottom plus icon height
            // pixels from the top. For example, with map height 1000, container bottom 400, icon
            // height 80 and marker y 600, the center y is 600 - 500 + 600 - 80 = 620. After
            // centering, the marker sits at 500 + (600 - 620) = 480, which is 400 + 80.
            Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - mapHeight / 2 +
                    (mapHeight - detailFolder.getContainerBottom()) - markerIcon.getIntrinsicHeight());

            LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);

            CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
            map.animateCamera(center);

            // Fetches every shop linked to the marker, one for a simple marker and several for a
            // multi marker.
            Set<Shop> markerShops = (Set<Shop>) shopMarkers.get(marker);
            detailFolder.show(markerShops);

            // Hides the navigation bar while the folder is open; onFolderClosed shows it again.
            mainActivity.hideNavBar(true);
        }
        return true;
    }

    @Override
    public void onFolderClosed() {
        // Pans back so the tapped marker is centered again after the upward shift made on click.
        CameraUpdate center = CameraUpdateFactory.newLatLng(clickedMarker.getPosition());
        map.animateCamera(center);

        mainActivity.hideNavBar(false);
    }

    public void onTopBarClicked() {
        closeFolder();
    }

    /**
     * Returns true only when the folder was visible and has been hidden, and false when there was
     * nothing to close.
     */
    public boolean closeFolder() {
        boolean closed = false;

        if (detailFolder.isVisible()) {
            detailFolder.hide();
            closed = true;
        }
        return closed;
    }

    public void onEvent(Event.SettingsChangeEvent event) {
        // Only changes for tab 1 matter. The flag is forced so the request runs with the new
        // filter from preferences.
        if (event.getTab() == 1) {
            hasToReload = true;
            reload(lastReloadLocation);
        }
    }

    public void onEvent(Event.LocationChangeEvent event) {
        // The map always follows the new location. While hidden, only the center is stored, and
        // the pending flag lets the next switch to tab 1 reload there.
        hasToReload = true;

        LatLng location = event.getLocation();

        if (isVisible()) {
            mapView.moveToLocation(location, true);
            reload(location);
        } else {
            mapView.moveToLocation(location, true);
            lastReloadLocation = location;
        }
    }

    public void onEvent(Event.TabChangeEvent event) {
        // Does not set the flag itself, so a tab switch only sends a request when something marked
        // the data stale.
        if (event.getSelectedTab() == 1) {
            reload(lastReloadLocation);
        }
    }

    public void onEvent(Event.SearchEvent event) {
        // The word is stored right away, but a hidden fragment defers the request to the next
        // switch to tab 1.
        hasToReload = true;
        searchWord = event.getWord();

        if (isVisible())
            reload(lastReloadLocation);
    }

    /**
     * Synchronized and resets the flag first, so repeated triggers before the next staleness mark
     * send one request. Each call that passes the gate supersedes earlier requests through
     * reloadId.
     */
    private synchronized void reload(LatLng location) {
        if (hasToReload) {
            hasToReload = false;
            lastReloadLocation = location;

            reloadId++;

            setLoading(true);

            // Without a search word the shop filter from preferences applies. Type 4 words look up
            // a merchant by slug; when none matches, no request is sent and the map shows no shops.
            if (searchWord == null) {
                // The checked shop filter ids from preferences are copied into a new set for the
                // request.
                webservice.getShops(location, 1, new HashSet<>(preferences.getLongs("filter.shops.checked")), null, new ShopsRequestCallback(reloadId));
            } else if (searchWord.getType() == 4) {
                MerchantManager manager = MerchantManager.getInstance();
                Merchant merchant = manager.get(searchWord.getSlug());
                if (merchant != null)
                    webservice.getShops(location, 20, null, merchant.getId(), new ShopsRequestCallback(reloadId));
                else
                    new ShopsRequestCallback(reloadId).onWebServiceResult(Lists.<Shop>newArrayList());
            } else {
                // Any other word type is sent to the service by its word id.
                webservice.getShopsByWord(location, searchWord.getId(), new ShopsRequestCallback(reloadId));
            }
        }
    }

    /**
     * Stops at the first shop with brochures and returns false for an empty set.
     */
    private boolean haveShopsBrochures(Set<Shop> shops) {
        boolean haveBrochures = false;

        for (Shop shop : shops) {
            if (shop.hasBrochures()) {
                haveBrochures = true;
                break;
            }
        }
        return haveBrochures;
    }

    /**
     * Created with the reloadId current at request time, which ties each response to one request.
     */
    private class ShopsRequestCallback implements DataRequestCallback<List<Shop>> {

        private int requestId;

        public ShopsRequestCallback(int requestId) {
            this.requestId = requestId;
        }

        public void onWebServiceResult(List<Shop> shops) {

            // Each reload bumps reloadId, so a response carrying an older id belongs to a
            // superseded request and is dropped without touching the markers or the loader.
            if (requestId != reloadId) {
                Logger.d(this, "A new reload request is pending - cancel current request.");
            } else {
                // Shops with equal coordinates collapse under one key and later share one marker.
                HashMultimap<LatLng, Shop> shopMap = HashMultimap.create();
                for (Shop shop : shops) {
                    shopMap.put(shop.getLatLng(), shop);
                }

                // Old markers are removed from the map and the mapping cleared under the
                // multimap's lock, since the key set is iterated.
                synchronized (shopMarkers) {
                    // Remove old markers
                    for (Marker marker : shopMarkers.keySet()) {
                        marker.remove();
                    }
                    shopMarkers.clear();
                }

                // Markers appear later as logos load, so loading ends here before the new markers
                // are visible.
                createMarker(shopMap);
                setLoading(false);
            }
        }

        public void onWebServiceException(Exception e) {
            // A superseded request's failure leaves the newer request's state alone.
            if (requestId != reloadId) {
                return;
            }
            // The retry button calls reload again. The flag is set right after, before any click
            // can happen, so the retry passes the gate and a later switch to tab 1 also retries.
            setError(e, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    reload(lastReloadLocation);
                }
            });
            hasToReload = true;
            setLoading(false);
        }
    }

    private class OnMapMovedListenerImpl implements TorlabexLocationMapView.OnMapMovedListener {
        @Override
        public void onMapMoved(LatLng oldCenter, LatLng newCenter) {
            float distance;

            // Both centers must be present. The distance is measured from the last reload center,
            // not from the previous camera center.
            if (oldCenter != null && newCenter != null) {
                distance = LocationUtils.distanceBetween(lastReloadLocation.latitude,
                        lastReloadLocation.longitude, newCenter.latitude, newCenter.longitude);

                Logger.d(this, "Distance from last reload location changed by: " + distance + " meters");

                // The threshold grows with the view. For example, a visible width of 4000 m gives
                // (1000 + 2000) * 0.75 = 2250 m, so the map must move more than that to reload.
                float reloadDistance = (1000 + getVisibleRegionWidth() / 2) * 0.75f;

                Logger.d(this, "Reload distance: " + reloadDistance);

                if (distance > reloadDistance) {
                    hasToReload = true;
                    reload(newCenter);
                }
            }
        }

        /**
         * Measures the visible width along the north edge, from the west to the east longitude at
         * the same latitude.
         */
        private float getVisibleRegionWidth() {
            VisibleRegion vr = map.getProjection().getVisibleRegion();

            double top = vr.latLngBounds.northeast.latitude;
            double left = vr.latLngBounds.southwest.longitude;
            double right = vr.latLngBounds.northeast.longitude;

            return LocationUtils.distanceBetween(top, left, top, right);
        }
    }
}
