// Stand-in for the Google Maps CameraUpdateFactory: a zoom level becomes the span of degrees a tile map shows at that zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng center, float zoom) {
        // The real update keeps the centre and zoom, but here zoom 10 becomes a box of ±0.176
        // degrees.
        double half = 180 / Math.pow(2, zoom);
        return new CameraUpdate(new LatLngBounds.Builder()
                .include(new LatLng(center.latitude - half, center.longitude - half))
                .include(new LatLng(center.latitude + half, center.longitude + half)).build(), 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
