/* Stand-in for Segment's EventProperties: the properties of a tracked event, given as key, value, key, value... */
package io.segment.android.models;

import java.util.HashMap;

public class EventProperties extends HashMap<String, Object> {
    public EventProperties(Object... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
    }
}
