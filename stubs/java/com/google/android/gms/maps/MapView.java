/*
 * Stand-in for Google Play services maps' MapView (the renderer is not had here): a FrameLayout
 * holding one GoogleMap (getMap(), the old API the app calls). It draws the visible markers'
 * images at their projected places on a plain background; a drag pans the camera and a tap on a
 * marker's image taps it (GoogleMap.tapMarker). onSaveInstanceState/onCreate keep the camera
 * across a re-creation; the other lifecycle calls have nothing to do.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_LAT = "com.google.android.gms.maps.MapView.lat";
    private static final String STATE_LNG = "com.google.android.gms.maps.MapView.lng";
    private static final String STATE_ZOOM = "com.google.android.gms.maps.MapView.zoom";

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedInstanceState.getDouble(STATE_LAT),
                    savedInstanceState.getDouble(STATE_LNG)), savedInstanceState.getFloat(STATE_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(STATE_LAT, camera.target.latitude);
        outState.putDouble(STATE_LNG, camera.target.longitude);
        outState.putFloat(STATE_ZOOM, camera.zoom);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                Rect bounds = iconBounds(marker, projection);
                Bitmap icon = icon(marker);
                if (icon != null) {
                    canvas.drawBitmap(icon, null, bounds, null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, paint);
                }
            }
        }
    }

    /**
     * Only one-finger drags and taps are handled here, unlike the real map view, where pinch,
     * double-tap and other zoom gestures change the zoom; in this stub the zoom changes only
     * through camera updates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (dragging || Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    Point center = new Point(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy));
                    map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(center)));
                    downX = event.getX();
                    downY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    Marker tapped = markerAt((int) event.getX(), (int) event.getY());
                    if (tapped != null) {
                        map.tapMarker(tapped);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The topmost visible marker whose image covers the point, or null. */
    private Marker markerAt(int x, int y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && iconBounds(marker, projection).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    private Rect iconBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        MarkerOptions options = marker.getOptions();
        Bitmap icon = icon(marker);
        int w = icon != null ? icon.getWidth() : Math.round(16 * getResources().getDisplayMetrics().density);
        int h = icon != null ? icon.getHeight() : w;
        int left = Math.round(point.x - options.getAnchorU() * w);
        int top = Math.round(point.y - options.getAnchorV() * h);
        return new Rect(left, top, left + w, top + h);
    }

    private static Bitmap icon(Marker marker) {
        return marker.getOptions().getIcon() == null ? null : marker.getOptions().getIcon().getBitmap();
    }
}
