// Stand-in for Google Analytics v3's MapBuilder: builds a hit as a map of
// measurement-protocol parameters, leaving out those that are null.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder()
                .set("&t", "event")
                .set("&ec", category)
                .set("&ea", action)
                .set("&el", label)
                .set("&ev", value == null ? null : value.toString());
    }

    private MapBuilder set(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
