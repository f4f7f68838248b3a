/* Stand-in for Google Play services maps' CameraUpdate: a camera change, made by CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after this update, from the camera before and the map's size in pixels. */
    abstract CameraPosition apply(CameraPosition camera, int width, int height, float density);
}
