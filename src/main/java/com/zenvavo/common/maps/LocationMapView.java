/*
 * Shows one marker for the device location on a map view, with its zoom level and flags read from
 * XML attributes. The host drives the map's lifecycle through onResumeView, onPauseView and
 * onDestroyView. Location fixes come from the shared LocationProvider through the LocationListener
 * callback. That callback and setUpdateLocation both go through updateLocationMarker, which
 * creates the marker on its first call and moves it on later calls. Subclasses supply the marker
 * image through getLocationMarkerRes.
 */
package com.zenvavo.common.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvavo.common.location.LocationProvider;
import com.zenvavo.common.util.Logger;

public abstract class LocationMapView extends MapView implements LocationListener {
	protected LocationProvider locationProvider;
	protected Marker locationMarker;
	/**
	 * Zoom level for every camera move this class makes; it is 14 when the layout does not set
	 * initialZoom.
	 */
	private int initalZoomLevel;
	private boolean enableGestures;
	private boolean setCurrentLocation;
	private boolean updateLocation;
	/**
	 * Stops MapView.onResume from running twice in a row; onPauseView clears it.
	 */
	private boolean alreadyResumed = false;

	public LocationMapView(Context context, AttributeSet attr) {
		super(context, attr);
		
		locationProvider = LocationProvider.getInstance(getContext());
		
		init(attr);
	}
	private void init(AttributeSet attr) {
		TypedArray attributes = getContext().obtainStyledAttributes(attr, R.styleable.LocationMapView);
		enableGestures = attributes.getBoolean(R.styleable.LocationMapView_enableGestures, true);
		setCurrentLocation = attributes.getBoolean(R.styleable.LocationMapView_setCurrentLocation, false);
		updateLocation = attributes.getBoolean(R.styleable.LocationMapView_updateLocation, false);
		initalZoomLevel = attributes.getInteger(R.styleable.LocationMapView_initialZoom, 14);
		// The TypedArray must be recycled once its values are copied into the fields.
		attributes.recycle();
	}
	/**
	 * A second call with no onPauseView in between is logged and ignored.
	 */
	public void onResumeView() {
		if (alreadyResumed){
			Logger.d(this, "Already resumed. Skipping.");
		}else{
			alreadyResumed = true;
			super.onResume();

		}
	}

	public void onDestroyView() {
		super.onDestroy();
		// Unregistering here stops location callbacks from reaching a destroyed map.
		locationProvider.removeListener(this);
		
	}

	public void onPauseView() {
		alreadyResumed = false;
		super.onPause();
	}


	/**
	 * The marker is built flat with a centered anchor. When setDataPointPosition is true, the
	 * camera also jumps at once, without animation, to the position at the initial zoom.
	 */
	public void updateLocationMarker(double lat, double lon,
			boolean setDataPointPosition) {

		if (locationMarker == null) {
			MarkerOptions markerOptions = null;
			try{
			// createCenteredMarker throws a RuntimeException when the bitmap factory is not ready.
			// The catch initializes the maps library and retries once, and a second failure
			// propagates to the caller.
			markerOptions = MapUtils.createCenteredMarker(lat, lon, getLocationMarkerRes());
			}catch(RuntimeException e){
				// bitmap factory not ready yet: initialize the maps and retry
				MapsInitializer.initialize(getContext());
				markerOptions = MapUtils.createCenteredMarker(lat, lon, getLocationMarkerRes());
			}
			// A flat marker lies on the map surface, so it rotates and tilts with the map instead
			// of facing the screen.
			markerOptions.flat(true);
			locationMarker = getMap().addMarker(markerOptions);
		} else {
			locationMarker.setPosition(new LatLng(lat, lon));
		}

		if (setDataPointPosition) {
			CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(new LatLng(
					lat, lon), initalZoomLevel);
			getMap().moveCamera(cam);
		}
	}

	public void removeLocationMarker() {
		if (locationMarker != null) {
			locationMarker.remove();
			// Clearing the field makes the next updateLocationMarker call create a new marker.
			locationMarker = null;
		}
	}

	public void setLocationMarkerVisibility(boolean visibility) {
		if (locationMarker != null) {
			locationMarker.setVisible(visibility);
			// Showing the marker animates the camera to it at the initial zoom; hiding it leaves
			// the camera where it is.
			if (visibility) {
				getMap().animateCamera(
						CameraUpdateFactory.newLatLngZoom(
								locationMarker.getPosition(), initalZoomLevel));
			}
		}
	}

	/**
	 * Passing true places the marker at the provider's current location without moving the camera,
	 * then subscribes to updates. Passing false removes the marker and unsubscribes.
	 */
	public void setUpdateLocation(boolean updateViewOnLocationChange) {
		if (updateViewOnLocationChange) {
			final Location location = locationProvider.getCurrentLocation();

			updateLocationMarker(location.getLatitude(),
					location.getLongitude(), false);
			locationProvider.addListener(this);
		} else {
			removeLocationMarker();
			locationProvider.removeListener(this);
		}
	}

	/**
	 * 
	 * @param marker
	 * @return true if marker is the location marker, false if not
	 */
	public boolean isLocationMarker(Marker marker) {
		// equals is called on the argument, so this works while locationMarker is still null.
		return marker.equals(locationMarker);
	}

	@Override
	public void onLocationChanged(Location location) {
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();
		// Location updates move only the marker, never the camera.
		updateLocationMarker(lat, lng, false);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * 
	 * @return marker image resource id
	 */
	protected abstract int getLocationMarkerRes();
}
