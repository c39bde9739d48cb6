// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.location;

/** Settings for location updates; the stand-in keeps none of them. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
