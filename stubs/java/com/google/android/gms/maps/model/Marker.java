/*
 * Stand-in for Google Play services maps' Marker: a marker added to a GoogleMap, keeping the
 * options it was added with (getOptions) and its current position and visibility. remove() takes
 * it off its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map that holds a marker does when the marker changes. */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final MarkerOptions options;
    private final Owner owner;
    private volatile LatLng position;
    private volatile boolean visible = true;

    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
        this.position = options.getPosition();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.onMarkerChanged(this, false);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.onMarkerChanged(this, false);
    }

    public void remove() {
        owner.onMarkerChanged(this, true);
    }
}
