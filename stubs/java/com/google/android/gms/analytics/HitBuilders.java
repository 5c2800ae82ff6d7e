// Stand-in for play-services-analytics' HitBuilders (host runs only): builds the hit parameter maps.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of the parameter maps that {@link Tracker#send(Map)} takes.
 */
public class HitBuilders {

    /**
     * An event hit: {@code "&t"="event"}, category {@code "&ec"}, action {@code "&ea"}, label
     * {@code "&el"}, plus any parameter given to {@link #set(String, String)}.
     */
    public static class EventBuilder {
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        /** Sets the value. */
        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }

        public EventBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        /** A copy of the parameters set so far. */
        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(params);
        }
    }
}
