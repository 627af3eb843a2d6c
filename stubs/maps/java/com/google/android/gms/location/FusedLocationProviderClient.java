/*
 * A plain stand-in for Google Play services' map and fused location (com.google.android.gms.maps,
 * com.google.android.gms.location), written from this project's callers. It is put ahead of the
 * served classes only on the class path of runs and tests (the app is compiled against the served
 * play-services-maps and play-services-location), because the served map and location client need
 * Google Play services on a device. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Answers from the host's LocationManager. */
public class FusedLocationProviderClient {

    private final Context context;

    public FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The newest fix the enabled providers hold, or null when they hold none. */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return Tasks.forResult(newest);
    }
}
