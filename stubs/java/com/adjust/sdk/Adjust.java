/*
 * Stand-in for the Adjust 3.x SDK's static API (no attribution service here): the app's calls
 * are accepted and nothing is sent.
 */
package com.adjust.sdk;

import android.app.Activity;

public class Adjust {

    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }

    public static void trackEvent(String eventToken) {
    }
}
