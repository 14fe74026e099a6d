// Stand-in for Google Play services' ConnectionResult (the real library needs Play services on the device): the status code the app compares.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
