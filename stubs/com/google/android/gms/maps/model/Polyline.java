// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line on a stand-in map. setPoints copies the list, so later changes to it do not show. */
public final class Polyline {

    private List<LatLng> points;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public void setWidth(float width) {
    }

    public void setColor(int color) {
    }

    public void setGeodesic(boolean geodesic) {
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }
}
