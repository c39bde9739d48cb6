// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.maps;

/** A camera move; the stand-in map draws nothing, so it carries nothing. */
public final class CameraUpdate {

    CameraUpdate() {
    }
}
