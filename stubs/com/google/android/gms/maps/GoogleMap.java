// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but keeps the markers and polylines it is given, so a run or a test
 * can see what would be on screen through {@link #getMarkers()} and {@link #getPolylines()}.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();

    public GoogleMap() {
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void moveCamera(CameraUpdate update) {
    }

    /** The markers now on the map, oldest first (a read-only live view). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The polylines now on the map, oldest first (a read-only live view). */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
