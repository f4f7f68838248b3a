/* Stand-in for Google Play services maps' MapsInitializer: readies BitmapDescriptorFactory with the app's context. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        BitmapDescriptorFactory.initialize(context);
    }
}
