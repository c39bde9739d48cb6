// Stand-in for Google Play services (host program and map renderer, not rebuilt): only the members this app calls, no drawing.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    private LocationServices() {
    }
}
