/*
 * Stand-in for the Facebook SDK's AppEventsLogger (no analytics service here): activateApp is
 * accepted and nothing is sent.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
