/*
 * Stand-in for Google Analytics for Android (play-services-analytics, not served by the reachable
 * registries): only the members that the project's own code calls. Hits go to the Android log.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) { params.put("&ec", category); return this; }

        public EventBuilder setAction(String action) { params.put("&ea", action); return this; }

        public EventBuilder setLabel(String label) { params.put("&el", label); return this; }

        /**
         * Returns the builder's own map; the library's build returns a new map.
         */
        public Map<String, String> build() { params.put("&t", "event"); return params; }
    }
}
