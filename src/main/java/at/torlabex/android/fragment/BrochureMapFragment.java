/*
 * Shows the shops of one brochure as markers on a map, plus a folder with details for the tapped
 * shop. The brochure id comes from the host activity's intent. onViewCreated sets up the map and
 * starts the request; the result adds a marker per shop once its logo has loaded and zooms to fit
 * all shop positions. shopMarkers links each marker to its shop for the click handler, which moves
 * the camera and opens the folder. Closing the folder recentres on the last clicked marker. The
 * fragment passes its lifecycle calls on to the map view.
 */
package at.torlabex.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import at.torlabex.android.R;
import at.torlabex.android.model.Shop;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.WebService;
import at.torlabex.android.tool.Event;
import at.torlabex.android.tool.Utils;
import at.torlabex.android.view.FolderView;
import at.torlabex.android.view.TorlabexLocationMapView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zenvavo.common.location.LocationProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BrochureMapFragment extends AbstractLoadingFragment implements FolderView.FolderOnCloseListener,
        GoogleMap.OnMarkerClickListener {

    private TorlabexLocationMapView mapView;
    // the actual map object to deal with
    private GoogleMap map;
    private FolderView detailFolder;
    private Resources resources;
    // the webservice to load data
    private WebService webservice;

    private DisplayImageOptions simpleImageOptions;
    /**
     * Used for both sides of the square size the logos are loaded at.
     */
    private int simpleIconWidth;
    /**
     * Vertical position of the logo inside the overlay frame.
     */
    private int simpleIconTopOffset;
    /**
     * Decoded once; its size sets the size of every marker bitmap, and it is drawn over each logo.
     */
    private Bitmap simpleOverlay;
    private ImageSize simpleIconSize;
    // Map for referencing markers to shops
    private HashMap<Marker, Shop> shopMarkers;
    // remember last clicked marker to get back from folder view
    private Marker clickedMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        webservice = WebService.getInstance(getActivity());

        // shop icon preparation
        simpleImageOptions = Utils.getRoundedCornersImageOptions(
            resources.getDimensionPixelSize(R.dimen.map_simple_icon_corner_radius));
        simpleIconWidth = resources.getDimensionPixelSize(R.dimen.map_simple_icon_width);
        simpleIconTopOffset = resources.getDimensionPixelSize(R.dimen.map_simple_icon_top_offset);
        simpleOverlay = BitmapFactory.decodeResource(resources, R.drawable.map_simple_overlay);
        simpleIconSize = new ImageSize(simpleIconWidth, simpleIconWidth);

        // Filled asynchronously, one entry as each logo finishes loading.
        shopMarkers = Maps.newHashMap();     
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brochure_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super comes first so the loading overlay exists before setLoadingMessage below.
        super.onViewCreated(view, savedInstanceState);

        mapView = (TorlabexLocationMapView) view.findViewById(R.id.fbm_map);
        // The saved state is passed on before the map object is read.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();

        detailFolder = (FolderView) view.findViewById(R.id.fbm_folder);
        detailFolder.hideShelfRow();
        detailFolder.setCloseListener(this);

        setLoadingMessage(R.string.load_loading_shop);

        initMap();
        // Runs after initMap, so the click listener is already in place when markers appear.
        loadMarker();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is only set in onViewCreated; lifecycle calls before that are skipped.
        if (mapView != null) {
            mapView.onResumeView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPauseView();
        }
    }

    @Override
    public void onDestroy() {
        // The map view is torn down before the fragment's own destroy.
        if (mapView != null) {
            mapView.onDestroyView();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    /**
     * Empty handler; this screen does nothing on settings changes.
     */
    public void onEvent(Event.SettingsChangeEvent event) {}

    private void initMap() {
        // Turns on location updates and the own-location marker, which onMarkerClick then ignores.
        mapView.setUpdateLocation(true);
        mapView.setLocationMarkerVisibility(true);
        // Zoom buttons and tilt gestures are switched off.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setOnMarkerClickListener(this);
    }

    private void loadMarker() {
        Intent intent = getActivity().getIntent();

        // Without the brochure extra nothing is requested and no loading state is shown.
        if (intent != null && intent.hasExtra("extraBrochureId")) {
            long brochureId = intent.getLongExtra("extraBrochureId", 0);
            Location currentLocation = LocationProvider.getInstance(getActivity()).getCurrentLocation();
            final LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

            setLoading(true);
            webservice.getShopsByBrochure(location, brochureId, new DataRequestCallback<List<Shop>>() {

                @Override
                public void onWebServiceResult(List<Shop> result) {
                    // Markers are added later, as logos load, so they may still be appearing after
                    // loading is switched off.
                    createMarkers(result);
                    setLoading(false);
                }

                @Override
                public void onWebServiceException(Exception exception) {
                    setError(exception, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry repeats the whole request, loading indicator included.
                            loadMarker();
                        }
                    });
                    setLoading(false);
                }
            });
        }
    }

    private void createMarkers(List<Shop> shops) {
        // A null or empty result adds no markers and leaves the camera where it is.
        if (shops != null && shops.size() > 0) {
            final List<LatLng> points = Lists.newArrayList();
            for (int i = 0; i < shops.size(); i++) {
                Shop shop = shops.get(i);
                createSimpleMarker(shop);
                // Points are collected for every shop, so the zoom covers all shops even when a
                // logo never loads and its marker is never added.
                points.add(new LatLng(shop.getLatitude(), shop.getLongitude()));
            }

            // A width of 0 means the view has not been laid out yet, and bounds need a size, so
            // the zoom waits for the first layout pass.
            if (mapView.getWidth() > 0) {
                mapView.zoomCurrentLocationLatLngBounds(points);
            } else {
                // If the observer is no longer alive, no listener is added and no zoom happens.
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Zooms on the first layout only; later passes leave the camera to the user.
                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            mapView.zoomCurrentLocationLatLngBounds(points);
                        }
                    });
                }
            }
        }
    }

    private void createSimpleMarker(final Shop shop) {
        // Asynchronous: the marker is added only when loading completes, so markers appear in
        // completion order, not list order.
        ImageLoader.getInstance().loadImage(shop.getLogoUrl(), simpleIconSize, simpleImageOptions,
            new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap icon) {
                    LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
                    MarkerOptions markerOptions = createSimpleMarkerOptions(position, icon);

                    Marker marker = map.addMarker(markerOptions);
                    shopMarkers.put(marker, shop);
                }
            });
    }

    private MarkerOptions createSimpleMarkerOptions(LatLng position, Bitmap icon) {
        // Example: a 60 px wide overlay and a 40 px logo put the logo at x = (60 - 40) / 2 = 10.
        int width = simpleOverlay.getWidth();
        int height = simpleOverlay.getHeight();

        // create a new bitmap to combine overlay and icon
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // draw normally centered shop icon
        canvas.drawBitmap(icon, (width - icon.getWidth()) / 2, simpleIconTopOffset, null);
        // over draw with overlay image
        canvas.drawBitmap(simpleOverlay, 0, 0, null);

        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(result);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        // Centred horizontally and 95% down, so the point near the bottom of the frame sits on the
        // shop's position.
        markerOptions.anchor(0.5f, 0.95f);
        markerOptions.icon(descriptor);

        return markerOptions;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clicks on the own-location marker change nothing but are still consumed.
        if (!mapView.isLocationMarker(marker)) {
            clickedMarker = marker;

            // shift map up for folder view visibility
            int mapHeight = mapView.getHeight();
            Projection projection = map.getProjection();

            // determine clicked item position on screen
            LatLng position = marker.getPosition();
            Point markerScreenPosition = projection.toScreenLocation(position);

            // get height of the marker icon
            // TODO extract as normal class resource constant
            Drawable markerIcon = getResources().getDrawable(R.drawable.map_simple_overlay);

            // create new point for map center
            Point pointHalfScreenAbove = new Point(markerScreenPosition.x,
                markerScreenPosition.y - (mapHeight / 2) + (mapHeight - detailFolder.getContainerBottom())
                - (markerIcon.getIntrinsicHeight()));

            // translate point to location object
            LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);

            // center map on the computed point
            CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
            map.animateCamera(center);

            // show folder on the bottom for details view
            Set<Shop> markerShops = Sets.newHashSet(shopMarkers.get(marker));
            detailFolder.show(markerShops);
        }

        // Returning true consumes the click, so the map's default marker behaviour does not run.
        return true;
    }

    @Override
    public void onFolderClosed() {
        // restore state of map by centering on last selected marker
        CameraUpdate center = CameraUpdateFactory.newLatLng(clickedMarker.getPosition());
        map.animateCamera(center);
    }
}
