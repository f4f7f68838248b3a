/*
 * Stand-in for Segment's static Analytics API (no analytics service here): the app's calls are
 * accepted and nothing is sent.
 */
package io.segment.android;

import android.app.Activity;
import android.content.Context;

import io.segment.android.models.EventProperties;

public class Analytics {

    public static void onCreate(Context context) {
    }

    public static void onCreate(Context context, String writeKey, Options options) {
    }

    public static void activityStart(Activity activity) {
    }

    public static void activityStop(Activity activity) {
    }

    public static void track(String event, EventProperties properties) {
    }

    public static void screen(String screen) {
    }
}
