// Stand-in for play-services-analytics' Tracker (host runs only): keeps the hits instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits under one tracking id. Every hit sent by any tracker of the process is kept, in order, in
 * {@link #sent}, with the tracker's id under {@code "&tid"} as the real tracker adds it.
 */
public class Tracker {
    /** Every hit sent in this process, oldest first. */
    public static final List<Map<String, String>> sent =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public final String trackingId;
    public volatile boolean advertisingIdCollection;
    public volatile boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    /**
     * Keeps a copy of {@code hit} (parameter name to value) in {@link #sent}.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = new LinkedHashMap<String, String>();
        copy.put("&tid", trackingId);
        copy.putAll(hit);
        sent.add(Collections.unmodifiableMap(copy));
    }
}
