// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.common;

public final class ConnectionResult {

    public ConnectionResult() {
    }
}
