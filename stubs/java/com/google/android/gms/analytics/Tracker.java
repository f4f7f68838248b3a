/*
 * Stand-in for Google Analytics' Tracker (no analytics service here): send() merges the hit with
 * the tracker's own parameters (set(), and "&cd" from setScreenName) and keeps the result in
 * sent, oldest first, where a test may read it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> params = new HashMap<String, String>();
    private final Logger logger;
    public boolean autoActivityTracking;

    Tracker(Logger logger) {
        this.logger = logger;
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(params);
        merged.putAll(hit);
        sent.add(merged);
        if (logger.getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v("GAv4", "hit " + merged);
        }
    }
}
