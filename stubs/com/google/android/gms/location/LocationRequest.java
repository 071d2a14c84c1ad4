// Stand-in for Google Play services' location API (no Play services app here). Every request is
// served by the GPS provider, so only the interval is kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * This is ignored here, unlike Play services.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
