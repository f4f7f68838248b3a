/*
 * Stand-in for the Facebook SDK's AppEventsLogger (no analytics service here): each activateApp
 * call keeps the application id it was given in activations, oldest first, where a test
 * may read it.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> activations = new ArrayList<String>();

    public static void activateApp(Context context, String applicationId) {
        activations.add(applicationId);
    }
}
