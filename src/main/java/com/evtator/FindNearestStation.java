/*
 * Finds the stations nearest the device and lists up to four of them with road distance and travel
 * time, each with buttons to open a map or the trains from that station. Start-up checks the fine
 * location permission, then requestLocation shows a progress dialog and asks the network provider
 * for updates. The first usable fix leads to findNearestStations, which loads the station list
 * once in StationLoader and then runs computeDistances. computeDistances ranks every station by
 * straight-line distance, and retrieveStations sends the ten closest to the Google Distance Matrix
 * service and re-sorts the answers by road distance for display. The static latitude and longitude
 * hold the current position and are shared by the distance math, the request URL and openMap.
 */
package com.evtator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindNearestStation extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Every station read from the data source, including ones without coordinates; showTrainsFrom
     * searches it by name, and findNearestStations treats an empty list as not loaded yet, which
     * starts StationLoader.
     */
    List<StationInfo> stationList = new ArrayList<StationInfo>();
    /**
     * Starting values only; findNearestStations overwrites both with each last-known fix it reads.
     */
    double lastLatitude = 17.4369;
    double lastLongitude = 78.4764;
    /**
     * Copied from nearest in StationLoader.onPostExecute.
     */
    double nearestLatitude = 17.4348;
    double nearestLongitude = 78.4763;
    /**
     * Replaced in computeDistances by the first and second entries of the sorted nearbyStations,
     * when the list is long enough.
     */
    TrainStation nearest = new TrainStation();
    TrainStation secondNearest = new TrainStation();
    /**
     * Stations that got an OK road-distance answer, sorted by roadDistance; static and rebuilt on
     * each retrieveStations run, and read by position 0 to 3 when the row images are tapped.
     */
    protected static List<TrainStation> nearestSorted;
    Toolbar toolbar;
    /**
     * Only the stations with usable coordinates, rebuilt by StationLoader and re-sorted in place
     * by computeDistances, so index 0 is the straight-line nearest after a run; retrieveStations
     * relies on this order and on the matching order of the service's answers.
     */
    ArrayList<TrainStation> nearbyStations;
    AppUtils stationHelper = new AppUtils();
    /**
     * Current position shared by computeDistances, the request URL and openMap; set by the
     * listener and again by findNearestStations.
     */
    public static double latitude = 17.3670;
    public static double longitude = 78.4899;
    LocationManager locationManager = null;
    LocationListener locationListener;
    /**
     * Shown by requestLocation or onActivityResult, and dismissed by onStop, by either fetch
     * callback, or after a parse or view error.
     */
    private ProgressDialog progressDialog;
    AlertDialog.Builder alertBuilder;
    DirectionsClient directionsClient;
    Context context = null;
    private int pendingRequests = 0;

    /**
     * Handles request code 0 only. When that result comes back as RESULT_CANCELED, the allowed
     * location providers setting is read again: a null or blank value means no provider is on, so
     * the screen closes; otherwise, if the network provider is on, the same progress dialog and
     * update request as in requestLocation are started. Other codes do nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_CANCELED) {
                String provider = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (provider == null || provider.trim().equalsIgnoreCase("")) {
                    onBackPressed();
                } else {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage("Loading nearest stations...");
                        progressDialog.show();
                        // Asks for network fixes with no minimum time and a minimum movement of
                        // 100 metres between them; each fix goes to LocationUpdateListener.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 100, locationListener);
                    }
                }
            }

        }
    }

    /**
     * Sets the slide animation and closes this screen; onActivityResult also calls this to leave
     * when location is off.
     */
    public void onBackPressed() {
        FindNearestStation.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        FindNearestStation.this.finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findneareststation);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Find Nearest Station");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupInviteButton();
        // locationManager and locationListener must exist before requestLocation runs, since it
        // uses both.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdateListener();
        alertBuilder = new AlertDialog.Builder(this);
        context = this;
        directionsClient = new DirectionsClient();
        // With the permission already held, updates start at once; otherwise the system prompt is
        // shown with request code 104 and onRequestPermissionsResult continues the flow.
        if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocation();
        } else {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            104);
        }

    }

    /**
     * The request code is not checked: any result whose first entry is granted starts
     * requestLocation, and an empty or denied result passes the permission and its explanation
     * string to showPermissionDialog.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            requestLocation();
        } else {
            showPermissionDialog(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    getResources().getString(R.string.fine_loc_perm_info));
        }
    }

    /**
     * If the network provider is off, AppUtils.showLocationAlert is called and no updates are
     * asked for; otherwise a progress dialog opens and stays until the distance lookup ends or the
     * screen stops.
     */
    private void requestLocation() {
        if (!(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            AppUtils.showLocationAlert(this);
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading nearest stations...");
            progressDialog.show();
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 100, locationListener);
        }
    }

    /**
     * Feeds each network fix into the station search; the other three callbacks only log.
     */
    public class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // The fix is stored in the static fields first, but findNearestStations then replaces
            // it with the provider's last known location.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            findNearestStations();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("FindNearestStation", "OnProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("FindNearestStation", "OnProviderEnabled");

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("FindNearestStation", "OnStatusChanged");
        }

    }

    /**
     * Stops location updates and closes the progress dialog whenever the screen leaves view; a
     * failure here is printed and super.onStop still runs.
     */
    @Override
    public void onStop() {
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onStop();
    }

    /**
     * Reads the network provider's last known location rather than the fix passed to the listener.
     * With a location, the position fields are updated, the first call loads stations in the
     * background, later calls recompute distances at once, and updates are then removed. With no
     * last known location nothing changes and updates keep coming, so the next fix tries again.
     */
    public void findNearestStations() {
        try {
            Location location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            double lat = 0.0, lng = 0.0;
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
                latitude = lat;
                longitude = lng;
                lastLatitude = latitude;
                lastLongitude = longitude;

                // stationList starts as an empty list, so the first successful fix always goes
                // through StationLoader.
                if (stationList == null || stationList.size() == 0) {
                    new StationLoader().execute();
                } else {
                    refreshDistances();
                }
                // Removing the listener here means later movement does not refresh the list while
                // the screen is open.
                if (locationManager != null && locationListener != null)
                    locationManager.removeUpdates(locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills stationList and nearbyStations off the main thread; onPostExecute then calls
     * refreshDistances on the main thread.
     */
    private class StationLoader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The cached list is a file in the app's private files directory; its first line
                // must hold a JSON object with a "Stations" array of rows carrying StationId,
                // StationName, Latitude and Longitude.
                String filePath = getFilesDir().getPath().toString() + "/Stations123.txt";
                File file = new File(filePath);
                // A fresh list each run, so stations from an earlier load are not kept.
                nearbyStations = new ArrayList<TrainStation>();
                if (file.exists()) {
                    String myjson = stationHelper.readFirstLine(filePath);
                    JSONObject jsonObj = new JSONObject(myjson);
                    JSONArray jsonArray = jsonObj.getJSONArray("Stations");
                    stationList = new ArrayList<StationInfo>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonRow = jsonArray.getJSONObject(i);
                        StationInfo info = new StationInfo();
                        // A StationId that is not an integer throws; the catch below prints it and
                        // the method returns null with the lists only partly built.
                        info.id = Integer.parseInt(jsonRow.getString("StationId"));
                        info.name = jsonRow.getString("StationName");
                        info.latitude = jsonRow.getString("Latitude");
                        info.longitude = jsonRow.getString("Longitude");
                        stationList.add(info);
                        TrainStation station = new TrainStation();
                        // Coordinates stored as the text "null" keep the station in stationList
                        // for name lookups but leave it out of nearbyStations, so it is never
                        // ranked or sent to the service.
                        if (!info.latitude.equals("null") && !info.longitude.equals("null")) {
                            station.latitude = Double.parseDouble(info.latitude);
                            station.longitude = Double.parseDouble(info.longitude);
                            station.name = info.name;
                            nearbyStations.add(station);
                        }
                    }
                    return "true";
                } else {
                    // Without the cached file, stations come from Main.loadStations and pass the
                    // same "null" filter before entering nearbyStations.
                    stationList = Main.loadStations((getApplicationContext()));
                    for (int i = 0; i < stationList.size(); i++) {
                        if ((!stationList.get(i).latitude.equals("null")) &&
                                (!stationList.get(i).longitude.equals("null"))) {
                            TrainStation station = new TrainStation();
                            station.latitude = Double.parseDouble(stationList.get(i).latitude);
                            station.longitude = Double.parseDouble(stationList.get(i).longitude);
                            station.name = stationList.get(i).name;
                            nearbyStations.add(station);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground; any exception is printed and the screen
         * keeps its progress dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // Copies whatever nearest holds now; computeDistances, which reassigns nearest,
                // runs only after these copies.
                nearestLatitude = nearest.latitude;
                nearestLongitude = nearest.longitude;
                // refreshDistances is called for both results doInBackground returns, "true" and
                // null, since neither is the same reference as the empty literal.
                if (result != "") {
                    refreshDistances();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only forwards to computeDistances, which in turn starts the road-distance request.
     */
    private void refreshDistances() {
        computeDistances();
    }

    // Asks the distance matrix service for road distances to the ten closest stations and shows the nearest four.
    private void retrieveStations() {
        try {
            // Posts the request setup to the main thread, where the views below are later updated.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A new list each run, so stations from an earlier answer do not linger.
                    nearestSorted = new ArrayList<TrainStation>();
                    String dests = "";
                    // Builds the destination list from the ten closest stations (or all of them,
                    // when fewer are loaded) as "lat,lng|lat,lng|…". This relies on the sort done
                    // in computeDistances.
                    for (int i = 0; i < 10 && i < nearbyStations.size(); i++) {
                        dests += nearbyStations.get(i).latitude + "," + nearbyStations.get(i).longitude + "|";
                    }
                    // Drops the trailing separator, which needs at least one station in
                    // nearbyStations. For two stations, "17.4348,78.4763|17.5,78.5|" becomes
                    // "17.4348,78.4763|17.5,78.5", and URLEncoder then turns each comma into %2C
                    // and each bar into %7C.
                    dests = dests.substring(0, dests.length() - 1);
                    // The origin is the current static position, written as "lat,lng" without
                    // encoding.
                    String origins = "origins=" + latitude + "," + longitude;
                    String destination = "&destinations=" + URLEncoder.encode(dests);
                    String url = "https://maps.googleapis.com/maps/api/distancematrix/json?" + origins + destination + "&mode=driving&language=en&key=YOUR_API_KEY";
                    JsonFetcher jsonFetcher = new JsonFetcher();
                    // The service answers with one row per origin and, in that row, one element
                    // per destination in the order sent; with a single origin, row 0 holds every
                    // answer.
                    jsonFetcher.fetch(url, new JsonFetcher.FetchCallback() {
                        @Override
                        public void onSuccess(String mapsData) {
                            try {
                                JSONObject json = new JSONObject(mapsData);
                                if (json != null) {
                                    pendingRequests = 0;
                                    JSONArray array = json.getJSONArray("rows");
                                    JSONArray arr = array.getJSONObject(0).getJSONArray("elements");
                                    // Element i belongs to nearbyStations.get(i) because the
                                    // destinations were built from the same sorted list in the
                                    // same order.
                                    for (int i = 0; i < arr.length(); i++) {
                                        TrainStation station = nearbyStations.get(i);
                                        // Only elements with status OK are kept; the rest are
                                        // dropped, so positions in nearestSorted need not match
                                        // positions in nearbyStations.
                                        if (arr.getJSONObject(i).getString("status")
                                                .equalsIgnoreCase("OK")) {
                                            JSONObject distanceJson = arr.getJSONObject(i)
                                                    .getJSONObject("distance");
                                            JSONObject durationJsonObj = arr.getJSONObject(i)
                                                    .getJSONObject("duration");
                                            // The distance "value" is a whole number of metres and
                                            // is what the sort uses; the "text" fields are the
                                            // service's readable strings, shown as they are.
                                            station.roadDistance = Long
                                                    .parseLong(distanceJson.getString("value"));
                                            station.distanceText = distanceJson.getString("text");
                                            station.duration = durationJsonObj.getString("text");
                                            nearestSorted.add(station);
                                        }
                                    }
                                    // Orders the answered stations by road distance, nearest
                                    // first, so the display can differ from the straight-line
                                    // order: road distances of 3100 and 1200 metres end up as 1200
                                    // then 3100.
                                    Collections.sort(nearestSorted, new Comparator() {
                                        public int byRoadDistance(TrainStation lhs, TrainStation rhs) {
                                            return lhs.roadDistance <= rhs.roadDistance ? -1 : 1;
                                        }
                                        public int compare(Object lhs, Object rhs) {
                                            return byRoadDistance((TrainStation) lhs, (TrainStation) rhs);
                                        }
                                    });
                                    TextView nearest1 = (TextView) findViewById(R.id.txtNearest1);
                                    TextView nearest2 = (TextView) findViewById(R.id.txtNearest2);
                                    TextView nearest3 = (TextView) findViewById(R.id.txtNearest3);
                                    TextView nearest4 = (TextView) findViewById(R.id.txtNearest4);
                                    // Each of the four rows is filled only when that many stations
                                    // answered; with two answers, rows three and four keep their
                                    // layout text.
                                    if (nearestSorted.size() > 0) {
                                        // The name is wrapped in a font tag and rendered with
                                        // Html.fromHtml to set its colour.
                                        nearest1.setText(Html.fromHtml("<font color="
                                                + "#020203" + ">" + nearestSorted.get(0).name + "</font>"));
                                        TextView time1 = (TextView) findViewById(R.id.Time1);
                                        time1.setText(nearestSorted.get(0).duration);
                                        TextView dist1 = (TextView) findViewById(R.id.Distance1);
                                        dist1.setText(nearestSorted.get(0).distanceText);

                                    }
                                    if (nearestSorted.size() > 1) {
                                        nearest2.setText(Html.fromHtml("<font color="
                                                + "#020203" + ">" + nearestSorted.get(1).name + "</font>"));
                                        TextView time2 = (TextView) findViewById(R.id.Time2);
                                        time2.setText(nearestSorted.get(1).duration);
                                        TextView dist2 = (TextView) findViewById(R.id.Distance2);
                                        dist2.setText(nearestSorted.get(1).distanceText);
                                    }
                                    if (nearestSorted.size() > 2) {
                                        nearest3.setText(Html.fromHtml("<font color="
                                                + "#020203" + ">" + nearestSorted.get(2).name + "</font>"));
                                        TextView time3 = (TextView) findViewById(R.id.Time3);
                                        time3.setText(nearestSorted.get(2).duration);
                                        TextView dist3 = (TextView) findViewById(R.id.Distance3);
                                        dist3.setText(nearestSorted.get(2).distanceText);
                                    }
                                    if (nearestSorted.size() > 3) {
                                        nearest4.setText(Html.fromHtml("<font color="
                                                + "#020203" + ">" + nearestSorted.get(3).name + "</font>"));
                                        TextView time4 = (TextView) findViewById(R.id.Time4);
                                        time4.setText(nearestSorted.get(3).duration);
                                        TextView dist4 = (TextView) findViewById(R.id.Distance4);
                                        dist4.setText(nearestSorted.get(3).distanceText);
                                    }
                                    // Tapping a trains image opens TrainsTowards for the station
                                    // at that fixed position in nearestSorted, read when tapped.
                                    ImageView img1 = (ImageView) findViewById(R.id.traintowards1);
                                    img1.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            showTrainsFrom(nearestSorted.get(0).name);
                                        }
                                    });
                                    ImageView img2 = (ImageView) findViewById(R.id.traintowards2);
                                    img2.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            showTrainsFrom(nearestSorted.get(1).name);
                                        }
                                    });
                                    ImageView imgt3 = (ImageView) findViewById(R.id.traintowards3);
                                    imgt3.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            showTrainsFrom(nearestSorted.get(2).name);
                                        }
                                    });
                                    ImageView imgt4 = (ImageView) findViewById(R.id.traintowards4);
                                    imgt4.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            showTrainsFrom(nearestSorted.get(3).name);
                                        }
                                    });
                                    // Tapping a station image opens ShowMap from the current
                                    // position to that station, with its distance and time text.
                                    ImageView img3 = (ImageView) findViewById(R.id.neareststation1);
                                    img3.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            LatLng latLng = new LatLng(nearestSorted.get(0).latitude,
                                                    nearestSorted.get(0).longitude);
                                            openMap(nearestSorted.get(0).name, latLng, nearestSorted
                                                    .get(0).distanceText, nearestSorted.get(0).duration);
                                        }
                                    });
                                    ImageView img4 = (ImageView) findViewById(R.id.neareststation2);
                                    img4.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            LatLng latLng = new LatLng(nearestSorted.get(1).latitude,
                                                    nearestSorted.get(1).longitude);
                                            openMap(nearestSorted.get(1).name, latLng, nearestSorted
                                                    .get(1).distanceText, nearestSorted.get(1).duration);
                                        }
                                    });
                                    ImageView img5 = (ImageView) findViewById(R.id.neareststation3);
                                    img5.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            LatLng latLng = new LatLng(nearestSorted.get(2).latitude,
                                                    nearestSorted.get(2).longitude);
                                            openMap(nearestSorted.get(2).name, latLng, nearestSorted
                                                    .get(2).distanceText, nearestSorted.get(2).duration);
                                        }
                                    });
                                    ImageView img6 = (ImageView) findViewById(R.id.neareststation4);
                                    img6.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            LatLng latLng = new LatLng(nearestSorted.get(3).latitude,
                                                    nearestSorted.get(3).longitude);
                                            openMap(nearestSorted.get(3).name, latLng, nearestSorted
                                                    .get(3).distanceText, nearestSorted.get(3).duration);
                                        }
                                    });

                                }
                                // The dialog is closed after a parsed answer and also after any
                                // parse or view error in the catch below.
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent homeIntent = new Intent(getApplicationContext(), Home.class);
                            startActivity(homeIntent);
                            overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
                            Toast.makeText(getApplicationContext(),
                                    "Please check your network connection or try again later.",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills each station's straight-line distance from the current position with the haversine
     * formula, sorts nearbyStations ascending by it, records the first two as nearest and
     * secondNearest, then calls retrieveStations.
     */
    public void computeDistances() {
        for (int i = 0; i < nearbyStations.size(); i++) {

            double dLat = Math.toRadians((nearbyStations.get(i).latitude - latitude));
            double dLong = Math.toRadians((nearbyStations.get(i).longitude - longitude));

            // a is the haversine of the central angle; the longitude term is scaled by the cosines
            // of both latitudes.
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLong / 2) * Math.sin(dLong / 2)
                    * Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(nearbyStations.get(i).latitude));
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            // 3958.75 is the earth radius in miles, so the product is in miles and the next line
            // turns it into kilometres, about 6371 km per radian overall. From 17.4369, 78.4764 to
            // 17.4348, 78.4763, dLat is 0.0021 degrees (3.665e-5 rad) and dLong 0.0001 degrees
            // scaled by about 0.954, giving c near 3.67e-5 and about 0.234 km.
            double distance = 3958.75 * c;
            distance = distance * 1.60934;
            nearbyStations.get(i).distance = distance;

        }
        // Sorts in place, so retrieveStations and its callback see the nearest station first.
        Collections.sort(nearbyStations, new Comparator() {
            public int byRadius(TrainStation lhs, TrainStation rhs) {
                return lhs.distance <= rhs.distance ? -1 : 1;
            }

            public int compare(Object lhs, Object rhs) {
                return byRadius((TrainStation) lhs, (TrainStation) rhs);
            }
        });
        // These guards leave nearest and secondNearest at their previous values when fewer than
        // one or two stations are loaded.
        if (nearbyStations.size() > 0) {
            nearest = nearbyStations.get(0);
        }
        if (nearbyStations.size() > 1) {
            secondNearest = nearbyStations.get(1);
        }
        retrieveStations();
    }

    /**
     * Packs the current position, the destination point, its name and the distance and time text
     * into extras for ShowMap, then applies the slide animation.
     */
    private void openMap(String to, LatLng toPoint, String distance, String time) {
        Intent mapintent = new Intent(getApplicationContext(), ShowMap.class);
        mapintent.putExtra("fromlatitude", latitude);
        mapintent.putExtra("fromlongitude", longitude);
        mapintent.putExtra("tolatitude", toPoint.latitude);
        mapintent.putExtra("tolongitude", toPoint.longitude);
        mapintent.putExtra("tostation", to);
        mapintent.putExtra("distance", distance);
        mapintent.putExtra("time", time);
        startActivity(mapintent);
        FindNearestStation.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    /**
     * Looks the name up in stationList, which also holds stations without coordinates, and passes
     * the id as the string extra "stationId"; the launch is skipped when the activity is already
     * finishing.
     */
    private void showTrainsFrom(String stationName) {
        Intent traintowards;
        traintowards = new Intent(FindNearestStation.this, TrainsTowards.class);

        traintowards.putExtra("stationId", String.valueOf(stationHelper.getStationIdByName(stationName, stationList)));
        if (!isFinishing()) {
            startActivity(traintowards);
            FindNearestStation.this.overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
        }
    }

}
