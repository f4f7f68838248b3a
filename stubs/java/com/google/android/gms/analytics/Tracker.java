/*
 * Stand-in for Google Analytics' Tracker (no analytics service here): send() merges the hit with
 * the tracker's own parameters (set(), and "&cd" from setScreenName) and, at log level VERBOSE,
 * logs the result instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<String, String>();
    private final Logger logger;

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
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(params);
        merged.putAll(hit);
        if (logger.getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v("GAv4", "hit " + merged);
        }
    }
}
