// Stand-in for the Google Maps MapsInitializer: nothing to initialise for the plain map.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}
