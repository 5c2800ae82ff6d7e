// Stand-in for play-services-ads' AdRequest (host runs only): what a banner is asked to load.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An ad request; it only carries the ids of the devices that must get test ads.
 */
public final class AdRequest {
    /** Hashed ids of the test devices, in the order they were added. */
    public final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = Collections.unmodifiableSet(new LinkedHashSet<String>(testDevices));
    }

    /**
     * Collects test device ids and builds the request.
     */
    public static final class Builder {
        private final Set<String> testDevices = new LinkedHashSet<String>();

        /** Adds a test device id. */
        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
