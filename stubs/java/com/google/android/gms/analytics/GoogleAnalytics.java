// Stand-in for play-services-analytics' GoogleAnalytics (host runs only): no Google service, no network.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance of the process. It hands out trackers and holds the dispatch service the
 * app pokes at start ({@code analytics.h.c().b()}).
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** The dispatch service; {@code h.c()} gives its dispatcher. */
    public final Service h = new Service();

    private GoogleAnalytics() {
    }

    /**
     * The same instance for every call in this process; the context is not kept.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * A new tracker sending under {@code trackingId}.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Holds the dispatcher of queued hits.
     */
    public static final class Service {
        private final Dispatcher dispatcher = new Dispatcher();

        public Dispatcher c() {
            return dispatcher;
        }
    }

    /**
     * Would upload queued hits to the analytics servers. There is no such service here, so a dispatch
     * uploads nothing; it only counts the requests. The hits stay in {@link Tracker#sent}.
     */
    public static final class Dispatcher {
        private int dispatchRequests;

        /** Asks for a dispatch now. */
        public synchronized void b() {
            dispatchRequests++;
        }

        /** How many dispatches were asked for. */
        public synchronized int getDispatchRequests() {
            return dispatchRequests;
        }
    }
}
