/*
 * Extends LocationMapView with a camera-change hook and two camera helpers. The hook keeps the
 * previous camera target in lastCenter and passes old and new centers to the registered listener.
 * moveToLocation either jumps or animates to a point. The bounds helper always includes the
 * current location, so the fitted area is never empty.
 */
package at.torlabex.android.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import at.torlabex.android.R;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenvavo.common.maps.LocationMapView;

import java.util.List;

/**
 * The app's location map: reports camera moves with the previous and the new center, and fits
 * a set of points together with the current location.
 */
public class TorlabexLocationMapView extends LocationMapView {

    private OnMapMovedListener onMapMovedListener;
    /**
     * Null until the first camera change. It is updated on every change, even when no listener is
     * set.
     */
    private LatLng lastCenter;

    public interface OnMapMovedListener {
        public void onMapMoved(LatLng oldCenter, LatLng newCenter);
    }

    public TorlabexLocationMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The first camera change reports a null old center.
     */
    public void setonMapMovedListener(OnMapMovedListener listener) {
        this.onMapMovedListener = listener;
        // Each call installs a new camera listener on the map. It reads the onMapMovedListener
        // field, not the parameter, so passing null still tracks lastCenter without reporting.
        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // The old value must be read before lastCenter is overwritten, or both arguments
                // would be the new center.
                LatLng oldCenter = lastCenter;
                lastCenter = position.target;
                if (onMapMovedListener != null) {
                    onMapMovedListener.onMapMoved(oldCenter, lastCenter);
                }
            }
        });
    }

    public void moveToLocation(LatLng location, boolean animate) {
        // newLatLng changes only the center, so the current zoom level is kept.
        CameraUpdate update = CameraUpdateFactory.newLatLng(location);
        if (animate) {
            getMap().animateCamera(update);
        } else {
            getMap().moveCamera(update);
        }
    }

    /**
     * Zooms so that all points and the current location are visible.
     */
    public void zoomCurrentLocationLatLngBounds(List<LatLng> points) {
        // Needs a current location, since getLatitude is called on the result without a check.
        Location current = locationProvider.getCurrentLocation();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        bounds.include(new LatLng(current.getLatitude(), current.getLongitude()));
        for (LatLng point : points) {
            bounds.include(point);
        }
        // The padding is a dimension resource turned into pixels, as newLatLngBounds expects.
        int padding = getResources().getDimensionPixelSize(R.dimen.maps_bounds_padding);
        getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    @Override
    protected int getLocationMarkerRes() {
        return R.drawable.maps_location_marker;
    }
}
