/*
 * Stand-in for Segment's static Analytics API (no analytics service here): it keeps the write key
 * given to onCreate, each tracked event in tracked and each screen name in
 * screens, oldest first, and the number of started and not yet stopped activities in
 * startedActivities, where a test may read them. With Options.setDebug(true) each call is
 * also logged.
 */
package io.segment.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.segment.android.models.EventProperties;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    public static final List<Track> tracked = new ArrayList<Track>();
    public static final List<String> screens = new ArrayList<String>();
    public static String writeKey;
    public static int startedActivities;
    private static Options options = new Options();

    /** One tracked event with its properties. */
    public static class Track {
        public final String event;
        public final EventProperties properties;

        Track(String event, EventProperties properties) {
            this.event = event;
            this.properties = properties;
        }
    }

    public static void onCreate(Context context) {
    }

    public static void onCreate(Context context, String writeKey, Options options) {
        Analytics.writeKey = writeKey;
        Analytics.options = options;
    }

    public static void activityStart(Activity activity) {
        startedActivities++;
    }

    public static void activityStop(Activity activity) {
        startedActivities--;
    }

    public static void track(String event, EventProperties properties) {
        tracked.add(new Track(event, properties));
        if (options.debug) {
            Log.d("Analytics", "track " + event + " " + properties);
        }
    }

    public static void screen(String screen) {
        screens.add(screen);
        if (options.debug) {
            Log.d("Analytics", "screen " + screen);
        }
    }
}
