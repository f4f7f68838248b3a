/*
 * Stand-in for Google Analytics' GoogleAnalytics (no analytics service here): hands out the
 * logger and trackers; trackers log their hits (see Tracker). The automatic activity reports
 * are only accepted.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int logLevel = 1;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }

        @Override
        public int getLogLevel() {
            return logLevel;
        }
    };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public void enableAutoActivityReports(Application application) {
    }

    /** A tracker; the stand-in reads no configuration from the given XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker(logger);
    }
}
