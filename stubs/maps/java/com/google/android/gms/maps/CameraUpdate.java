/*
 * A plain stand-in for Google Play services' map and fused location (com.google.android.gms.maps,
 * com.google.android.gms.location), written from this project's callers. It is put ahead of the
 * served classes only on the class path of runs and tests (the app is compiled against the served
 * play-services-maps and play-services-location), because the served map and location client need
 * Google Play services on a device. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where a camera move puts the camera. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
