/* Stand-in for Google Play services maps' UiSettings: the stand-in map draws no controls and has no tilt, so the settings are only accepted. */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
