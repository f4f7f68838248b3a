/* Stand-in for Google Analytics' Logger: its level decides whether the stand-in Tracker logs each hit. */
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);

    int getLogLevel();

    interface LogLevel {
        int VERBOSE = 0;
    }
}
