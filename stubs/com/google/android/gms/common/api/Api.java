// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.common.api;

/** Names a service that a GoogleApiClient can be built with. */
public final class Api {

    public Api() {
    }
}
