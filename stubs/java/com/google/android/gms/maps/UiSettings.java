// Stand-in for the Google Maps UiSettings: the plain map has no controls, so the settings are only kept.
package com.google.android.gms.maps;

public class UiSettings {
    boolean zoomControls, compass, gestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }
}
