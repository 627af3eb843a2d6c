/*
 * A plain stand-in for Google Play services' map and fused location (com.google.android.gms.maps,
 * com.google.android.gms.location), written from this project's callers. It is put ahead of the
 * served classes only on the class path of runs and tests (the app is compiled against the served
 * play-services-maps and play-services-location), because the served map and location client need
 * Google Play services on a device. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A fragment showing its map as a plain view. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        map.dropView();
        super.onDestroyView();
    }

    /** The map is ready at once; the callback hears it on the main looper, as on a device. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            GoogleMap.ready(map);
            callback.onMapReady(map);
        });
    }
}
