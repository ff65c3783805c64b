package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders, which is not served: the event builder only
 * collects its fields into a map.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /**
         * The map holds only &ec and &ea; the library's EventBuilder also sets the hit type &t to
         * event.
         */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
