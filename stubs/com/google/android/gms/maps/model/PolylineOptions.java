// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<LatLng>();

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(this.points, points);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
