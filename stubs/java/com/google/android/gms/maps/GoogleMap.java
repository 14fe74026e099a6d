// Stand-in for the Google Maps GoogleMap: keeps the markers, lines and camera area the app adds, which its MapView draws.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    CameraUpdate camera;
    boolean traffic;
    private final UiSettings uiSettings = new UiSettings();
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /**
     * Returns nothing, while the real map returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    /**
     * Jumps to the new area at once, where the real map animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }
}
