/*
 * Stand-in for Google Play services maps' BitmapDescriptorFactory: marker images from a bitmap or
 * from a drawable resource. Like the real one, fromResource needs MapsInitializer.initialize
 * first (it throws NullPointerException before), because it decodes with that context.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by MapsInitializer.initialize. */
    public static synchronized void initialize(Context context) {
        BitmapDescriptorFactory.context = context.getApplicationContext();
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    public static synchronized BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }
}
