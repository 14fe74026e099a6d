/*
 * Draws a driving route on a Google map from a start point to a station, with coordinates, station
 * name, distance and time passed as intent extras. Each drawing is a DrawRouteTask: onPreExecute
 * counts it and shows a progress dialog, doInBackground fetches a directions document through
 * DirectionsClient, and onPostExecute parses points, redraws markers and polyline and fits the
 * camera. A draw starts when the map becomes ready and again on each network location update,
 * which replaces the start point. onResume sets up the map view and location updates; onPause
 * tears both down.
 */
package com.evtator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class ShowMap extends BaseActivity implements OnMapReadyCallback{
	   
	private ProgressDialog progressDialog;	
	private LatLng currentLocation;
	private LatLng destination;
	private GoogleMap map;
	private String stationName, distance, time;
	private double fromLatitude, toLatitude, fromLongitude, toLongitude;
	/**
	 * Number of route tasks started but not yet finished; onPreExecute and onPostExecute both run
	 * on the main thread, so the counter needs no locking.
	 */
	private int drawsRunning = 0;
	DirectionsClient directionsClient;
	LocationListener locationListener;
	LocationManager locationManager = null;
	/**
	 * Kept for mapView.onCreate, which runs in onResume rather than here.
	 */
	Bundle savedState;
	Toolbar toolbar;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.showmap);
        stationName = getIntent().getStringExtra("tostation");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(stationName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     // Setup invite button
    	setupInviteButton();
        savedState = savedInstanceState;
        // Missing coordinates default to 0.0.
        fromLatitude = getIntent().getDoubleExtra("fromlatitude", 0.0);
        fromLongitude = getIntent().getDoubleExtra("fromlongitude", 0.0);
        toLatitude = getIntent().getDoubleExtra("tolatitude", 0.0);
        toLongitude = getIntent().getDoubleExtra("tolongitude", 0.0);
        currentLocation = new LatLng(fromLatitude, fromLongitude);
        destination = new LatLng(toLatitude,toLongitude);
        distance = getIntent().getStringExtra("distance");
        time = getIntent().getStringExtra("time");
		progressDialog = new ProgressDialog(ShowMap.this);
        // Created here but registered only in onResume, and unregistered in onPause.
        locationListener = new LocationUpdateListener();
        directionsClient = new DirectionsClient();
    }
    
    public class LocationUpdateListener implements LocationListener {

		@Override
		public void onLocationChanged( Location loc ) {
			// Each update starts a new task that can overlap earlier ones; drawsRunning keeps the
			// shared dialog open until all finish.
			currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
			new DrawRouteTask().execute(new String[0]);
		}
    
		@Override
		public void onProviderDisabled( String provider ) { }

		@Override
		public void onProviderEnabled( String provider ) { }

		@Override
		public void onStatusChanged( String provider, int status, Bundle extras ) { }
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		// Distance and time from the intent become menu item titles.
		menu.findItem(R.id.text_distance).setTitle(distance);
		menu.findItem(R.id.text_time).setTitle(time);
		return true;
	}
    
    @Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setCompassEnabled(true);
		uiSettings.setAllGesturesEnabled(true);
        map.setTrafficEnabled(true);
		// First draw once the map exists; onResume requests the map again, so each resume draws
		// again.
		new DrawRouteTask().execute(new String[0]);
	}
	
    private class DrawRouteTask extends AsyncTask<String, Void, String> {

        Document rDoc;
        String status = "";
        private MarkerOptions markerOptions;

        protected String fetchRoute( String... url ) {

        	// Runs on the background thread; a null document is passed through, and drawRoute
        	// skips drawing for it.
        	rDoc = directionsClient.fetchRouteDocument(currentLocation, destination, "driving");
            status = "Success";            
            return status;
        }

        protected void drawRoute( String result ) {
        	// Decremented before drawing so the dismiss check below counts this task as finished
        	// even if drawing throws.
        	drawsRunning--;
        	try {
        			
		        if (rDoc != null && status.equalsIgnoreCase("Success")) {
		            markerOptions = new MarkerOptions();
		
		            ArrayList<LatLng> directionPoint = directionsClient.parseRoutePoints(rDoc);
		            PolylineOptions rectLine = new PolylineOptions().width(2).color(Color.RED);
		            
		            // The line starts and ends at the exact marker positions, with the parsed
		            // route points between them.
		            rectLine.add(currentLocation);
		            for( int i = 0 ; i < directionPoint.size() ; i++ ) {          
		                rectLine.add(directionPoint.get(i));
		            }
		            rectLine.add(destination);
		            
	            	// Clearing removes the previous route and markers so redraws do not stack; UI
	            	// settings and traffic are applied again afterwards.
	            	map.clear();
	    			UiSettings uiSettings = map.getUiSettings();
	    			uiSettings.setZoomControlsEnabled(true);
	    			uiSettings.setCompassEnabled(true);
	    			uiSettings.setAllGesturesEnabled(true);
		            map.setTrafficEnabled(true);
		            
		            map.addMarker(new MarkerOptions().position(currentLocation).title("My Location"));
		            map.addPolyline(rectLine);
		           	markerOptions.position(destination);
		           	markerOptions.title(stationName);
		            map.addMarker(markerOptions);
		            
		            // The bounds animation below replaces this zoom; 50 is the padding in pixels
		            // around both points.
		            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 13));		            
		            
		            LatLngBounds.Builder builder = new LatLngBounds.Builder();
		            builder.include(currentLocation);
		            builder.include(destination); 
		            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));  
		        }
		        
            } catch (Exception e) {
	            	e.printStackTrace();
            }
            // The dialog is dismissed once no other draw is running, whether or not a route was
            // drawn.
            if (drawsRunning == 0 && progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }

        }
		@Override
		protected String doInBackground(String... params) {
			return fetchRoute(params);
		}
		@Override
		protected void onPostExecute(String result) {
			drawRoute(result);
		}
		@Override
		protected void onPreExecute() {
			drawsRunning++;
			// Overlapping tasks share one dialog instead of showing another.
			if (!progressDialog.isShowing()) {
				progressDialog.setMessage("Loading route...");
		      	progressDialog.show();
		    }
		}
    }
    
    @Override
    public void onPause() {
    	// Updates stop while paused and are requested again in onResume, which also creates and
    	// resumes the map view again after it is paused and destroyed here.
    	if (locationManager != null && locationListener != null) {
    		locationManager.removeUpdates(locationListener);
    	}
    	MapView mapView = (MapView) findViewById(R.id.map_view);
    	mapView.onPause();
    	mapView.onDestroy();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	try {
    		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    		if (locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER)) {
				// The 100 m minimum distance limits redraws to real movement. When the network
				// provider is off, no updates are requested and the route starts at the origin
				// passed in.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 100, locationListener);
			}
				// Without Google Play services the map is not set up and the library's error
				// dialog is shown, with request code 1.
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		  		if (resultCode == ConnectionResult.SUCCESS) {
		  			MapView mapView = (MapView) findViewById(R.id.map_view);
					// Paired with onDestroy in onPause, so the map view is created and resumed
					// afresh on every resume.
					mapView.onCreate(savedState);
					mapView.onResume();
					try {
						MapsInitializer.initialize(getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// onMapReady receives the map and starts the first draw.
					mapView.getMapAsync(this);
	    		} else {
	    			int requestCode = 1;
			  		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
			  		dialog.show();
	    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	super.onResume();
	}
}
