/* Stand-in for Segment's Options: with debug on, the stand-in Analytics logs each call. */
package io.segment.android;

public class Options {
    boolean debug;

    public Options setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
