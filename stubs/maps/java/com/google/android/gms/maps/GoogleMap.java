/*
 * A plain stand-in for Google Play services' map and fused location (com.google.android.gms.maps,
 * com.google.android.gms.location), written from this project's callers. It is put ahead of the
 * served classes only on the class path of runs and tests (the app is compiled against the served
 * play-services-maps and play-services-location), because the served map and location client need
 * Google Play services on a device. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A map without tiles: it keeps its markers and camera and shows them as text on a plain view.
 * The host taps it with {@link #click(LatLng)}.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private static GoogleMap lastReady;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnMapClickListener onMapClickListener;
    private TextView view;

    GoogleMap() {
    }

    static synchronized void ready(GoogleMap map) {
        lastReady = map;
    }

    /** Host control: the map last handed to an OnMapReadyCallback. */
    public static synchronized GoogleMap getLastMap() {
        return lastReady;
    }

    /** Host control: a tap on the map at this place, heard by the app's click listener. */
    public void click(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain view draws no my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void clear() {
        markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        show();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        show();
    }

    /** Without tiles there is nothing to animate: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    TextView createView(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        show();
        return view;
    }

    void dropView() {
        view = null;
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (cameraTarget != null) {
            text.append(String.format(Locale.US, " at %.5f, %.5f, zoom %.0f", cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        }
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\nMarker %.5f, %.5f", marker.getPosition().latitude, marker.getPosition().longitude));
        }
        view.setText(text);
    }
}
