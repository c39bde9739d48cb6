// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
