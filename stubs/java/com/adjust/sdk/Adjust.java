/*
 * Stand-in for the Adjust 3.x SDK's static API (no attribution service here): it keeps whether an
 * activity is resumed in resumed and each tracked event token in trackedEvents,
 * oldest first, where a test may read them.
 */
package com.adjust.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<String> trackedEvents = new ArrayList<String>();
    public static boolean resumed;

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(String eventToken) {
        trackedEvents.add(eventToken);
    }
}
