// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a stand-in map; {@link #remove()} takes it off that map's marker list. */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> owner;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public void remove() {
        owner.remove(this);
    }
}
