/*
 * Stand-in for Google Play services maps' CameraUpdateFactory: centre on a point, centre and
 * zoom, or fit bounds with a padding (the largest zoom at which the bounds fit into the map less
 * the padding, in Web-Mercator pixels; see Projection).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height, float density) {
                return CameraPosition.fromLatLngZoom(target, camera.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height, float density) {
                return CameraPosition.fromLatLngZoom(target, Projection.clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height, float density) {
                // Mercator coordinates as fractions of the world's width.
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                LatLng center = new LatLng(Projection.latitude((north + south) / 2),
                        Projection.longitude((west + east) / 2));
                double worldAtZoom0 = Projection.TILE_SIZE_DP * density;
                double zoomX = log2((width - 2 * padding) / ((east - west) * worldAtZoom0));
                double zoomY = log2((height - 2 * padding) / ((south - north) * worldAtZoom0));
                double zoom = Math.min(zoomX, zoomY);
                return CameraPosition.fromLatLngZoom(center,
                        Double.isNaN(zoom) ? camera.zoom : Projection.clampZoom((float) zoom));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
