/*
 * Builds MarkerOptions for a coordinate, with an icon loaded from a drawable resource and a chosen
 * anchor point. createCenteredMarker anchors the icon at its middle.
 */
package com.zenvavo.common.maps;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MapUtils {

	public static MarkerOptions createCenteredMarker(final double lat, final double lon, int markerRes) {
		// An anchor of 0.5, 0.5 puts the center of the icon image on the coordinate.
		return createMarker(lat, lon, markerRes, 0.5f, 0.5f);
	}

	public static MarkerOptions createMarker(final double lat, final double lon, int markerRes, float anchorU, float anchorV) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(lat, lon));
        markerOptions.anchor(anchorU, anchorV);
        BitmapDescriptor icon;
		try {
			icon = BitmapDescriptorFactory
					.fromResource(markerRes);
	        markerOptions.icon(icon);
		} catch (NullPointerException e) {
			throw new RuntimeException("IBitmapFactory not initialized", e);
		}

        return markerOptions;
	}
}
