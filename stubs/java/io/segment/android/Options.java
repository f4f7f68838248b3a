/* Stand-in for Segment's Options: the stand-in Analytics sends nothing, so the debug flag is only accepted. */
package io.segment.android;

public class Options {

    public Options setDebug(boolean debug) {
        return this;
    }
}
