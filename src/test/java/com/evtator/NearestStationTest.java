/*
 * Tests the nearest-station flow under Robolectric. A granted permission and a simulated network
 * fix lead FindNearestStation to ask the distance host for road distances and list four stations
 * with distance and time. Its buttons open TrainsTowards and ShowMap, and the map gets a route
 * polyline and markers. TrainsTowards asks the timetable host once per terminus and fills one
 * table each. Other tests cover a station without a road, a failed lookup, a denied permission and
 * location turned off. setUp enables the network provider each time, and located() is the shared
 * way to reach a screen that has a fix.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import com.cyveria.appviralityui.ReferralSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Nearest station: a location fix, the four nearest by road, trains from there and the route map. */
@RunWith(RobolectricTestRunner.class)
public class NearestStationTest {
    @Rule public StubServer server = new StubServer();
    /**
     * The application and location manager are taken in setUp and shared by located() and the
     * tests that switch the provider.
     */
    Application app;
    LocationManager lm;

    @Before
    public void setUp() throws Exception {
        ReferralSession.fresh();
        BaseActivity.campaigns = new ArrayList<>();
        app = ReferralSession.app;
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider starts enabled; tests turn it off only where they need the
        // location-off path or a route drawn without it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Grants fine location before building the screen, so no permission request interrupts. The
     * fix at 17.43, 78.50 is simulated only after setup, once the screen exists, and is stamped
     * with the current time.
     */
    FindNearestStation located() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FindNearestStation screen = Robolectric.buildActivity(FindNearestStation.class).setup().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(17.43);
        fix.setLongitude(78.50);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return screen;
    }

    /**
     * Text of a TextView on the screen; tests wait until such a field is non-empty to know the
     * distances have been shown.
     */
    static String text(FindNearestStation s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void aFixListsTheFourNearestByRoadThenOpensTrainsAndTheRoute() throws Exception {
        FindNearestStation s = located();
        ReferralSession.await(() -> text(s, R.id.txtNearest4).length() > 0);
        // the ten nearest in a straight line, ordered by the distance by road
        assertEquals("Secunderabad", text(s, R.id.txtNearest1));
        assertEquals("James Street", text(s, R.id.txtNearest2));
        assertEquals("Sitafalmandi", text(s, R.id.txtNearest3));
        assertEquals("Sanjeevaiah Park", text(s, R.id.txtNearest4));
        assertEquals("0.7 km", text(s, R.id.Distance1));
        assertEquals("1 mins", text(s, R.id.Time1));

        // The first row's trains-towards button passes station id 161 for the station listed
        // there.
        s.findViewById(R.id.traintowards1).performClick();
        Intent towards = shadowOf(s).getNextStartedActivity();
        assertEquals(TrainsTowards.class.getName(), towards.getComponent().getClassName());
        assertEquals("161", towards.getStringExtra("stationId"));

        // Tapping the second station passes its name and its road distance text to the map screen.
        s.findViewById(R.id.neareststation2).performClick();
        Intent mapIntent = shadowOf(s).getNextStartedActivity();
        assertEquals("James Street", mapIntent.getStringExtra("tostation"));
        assertEquals("1.7 km", mapIntent.getStringExtra("distance"));
        // the route starts at the origin passed in, even with the network provider off
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The map is built from the very intent the nearest-station screen sent.
        ShowMap map = Robolectric.buildActivity(ShowMap.class, mapIntent).setup().get();
        // A one-slot array lets the map callback lambda hand the map back to the test; the wait
        // holds until the map exists and has at least one polyline.
        GoogleMap[] g = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.map_view)).getMapAsync(m -> g[0] = m);
        ReferralSession.await(() -> g[0] != null && !g[0].polylines.isEmpty());
        List<LatLng> route = g[0].polylines.get(0).getPoints();
        // The route must begin at the fix's latitude, taken from the intent, and its last point
        // must end at longitude 78.4873.
        assertEquals(17.43, route.get(0).latitude, 1e-9);
        assertEquals(78.4873, route.get(route.size() - 1).longitude, 1e-9);
        // the stand-in's road turns at the destination's latitude
        boolean turns = false;
        for (LatLng p : route) turns |= Math.abs(p.latitude - 17.433) < 1e-5 && Math.abs(p.longitude - 78.50) < 1e-5;
        assertTrue(turns);
        // Marker 1 carries the destination's name as its title.
        assertEquals("James Street", g[0].markers.get(1).getTitle());
    }

    @Test
    public void trainsTowardsListsWhatTheTimetableAnswersForEachTerminus() throws Exception {
        // Loads the station list that getStationIdByName reads below, so each expected terminus id
        // comes from the same data the screen uses.
        Main.loadStations(app);
        List<String> asked = new ArrayList<>();
        com.sun.net.httpserver.HttpHandler timetable = server.handlers.get("timetable.mmts.stub");
        // Wraps the existing timetable handler, so every request path is recorded in arrival order
        // and then answered as before.
        server.on("timetable.mmts.stub", ex -> { asked.add(ex.getRequestURI().getPath()); timetable.handle(ex); });
        AppUtils.CachedValue.setCachedValue(null); // not known yet when the screen is made
        TrainsTowards screen = Robolectric.buildActivity(TrainsTowards.class,
                new Intent().putExtra("stationId", "161")).setup().get();
        // Loading is done once four requests, one per terminus, have arrived and the progress
        // dialog has closed.
        ReferralSession.await(() -> asked.size() == 4 && !((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing());

        int[] tables = {R.id.tbl1traintowards, R.id.tbl2traintowards, R.id.tbl3traintowards, R.id.tbl4traintowards};
        String[] termini = {"Lingampalli", "Hyderabad", "Secunderabad", "Falaknuma"};
        // Requests are expected in the termini order listed above, each path naming station 161
        // and then that terminus's id. The same path is fetched again so the test knows what the
        // screen was told.
        for (int i = 0; i < 4; i++) {
            assertTrue(asked.get(i).startsWith("/trainsbetween/161/" + new AppUtils().getStationIdByName(termini[i], Main.loadStations(app)) + "/"));
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://timetable.mmts.stub" + asked.get(i)).openConnection();
            org.json.JSONArray trains = new org.json.JSONArray(new String(c.getInputStream().readAllBytes()));
            android.widget.TableLayout table = screen.findViewById(tables[i]);
            // An empty answer leaves one row reading No Trains Found. Otherwise the table holds
            // two children per train, so 3 trains give 6, and the first train's name heads row 0.
            if (trains.length() == 0) {
                assertEquals("No Trains Found", ((TextView) ((android.widget.TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
            } else {
                assertEquals(2 * trains.length(), table.getChildCount());
                assertEquals(trains.getJSONObject(0).getString("trainname"), ((TextView) ((android.widget.TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
            }
        }
        // openTrainDetails reads the train number from the view's id, so a bare view with id 47103
        // is enough. The cached base value was null when the screen was made and must be the one
        // read now to prefix the details address.
        android.view.View train = new android.view.View(app);
        train.setId(47103);
        screen.openTrainDetails(train);
        assertEquals(AppUtils.CachedValue.getCachedValue() + "/trains/47103", shadowOf(screen).getNextStartedActivity().getStringExtra("detailsurl"));
    }

    @Test
    public void aStationWithoutARoadIsLeftOut() throws Exception {
        // Builds ten distance elements, one per straight-line candidate. The first reports
        // ZERO_RESULTS, and element i of the rest is OK with i km, i * 1000 metres and i mins.
        // Element 1 therefore reads 1 km with value 1000.
        StringBuilder els = new StringBuilder("{\"status\":\"ZERO_RESULTS\"}");
        for (int i = 1; i < 10; i++)
            els.append(",{\"status\":\"OK\",\"distance\":{\"text\":\"" + i + " km\",\"value\":" + i * 1000
                    + "},\"duration\":{\"text\":\"" + i + " mins\"}}");
        // The distance host now answers every request with these elements in a single row.
        server.on("maps.googleapis.com", ex -> StubServer.send(ex, 200, "application/json", "{\"rows\":[{\"elements\":[" + els + "]}]}"));
        FindNearestStation s = located();
        ReferralSession.await(() -> text(s, R.id.txtNearest1).length() > 0);
        // Secunderabad, the nearest in a straight line, has no road: the next ones are listed
        assertEquals("James Street", text(s, R.id.txtNearest1));
        assertEquals("1 km", text(s, R.id.Distance1));
    }

    @Test
    public void aFailedDistanceLookupGoesBackHome() throws Exception {
        // A 404 from the distance host sends the screen back: it starts Home, finishes and shows
        // the network toast.
        server.on("maps.googleapis.com", ex -> StubServer.send(ex, 404, "text/plain", "no"));
        FindNearestStation s = located();
        ReferralSession.await(s::isFinishing);
        assertEquals(Home.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Please check your network connection or try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionOrLocationOffLeaveTheScreen() {
        FindNearestStation s = Robolectric.buildActivity(FindNearestStation.class).setup().get();
        // Request code 104 answered with a denial brings up the explanation dialog with the
        // fine_loc_perm_info text. Its negative button finishes the screen once the looper has run
        // the click's work.
        s.onRequestPermissionsResult(104, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.fine_loc_perm_info), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());

        // With the permission granted but the network provider off, the screen asks for location
        // to be enabled, and its neutral button finishes the screen too.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FindNearestStation off = Robolectric.buildActivity(FindNearestStation.class).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Location service", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(off.isFinishing());
    }
}
