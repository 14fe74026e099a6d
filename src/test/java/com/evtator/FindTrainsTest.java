/*
 * Robolectric tests of finding trains. Main checks the typed station names against the station
 * list and starts TrainsList with station ids and a whole-day time range. TrainsList fetches the
 * trains from the timetable host served by the StubServer rule, fills a TableLayout, saves the
 * search in AlertDatabase, and can reopen it later from that cache. Further tests cover
 * loadStations and the station file it writes, and saving and reading a train's stops. waitFor
 * here is also used by the other test classes.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** Find trains: Main, the station list it writes, TrainsList from the timetable stand-in and the saved searches. */
@RunWith(RobolectricTestRunner.class)
public class FindTrainsTest {
    @Rule public StubServer server = new StubServer();
    Application app;

    @Before
    public void setUp() throws Exception {
        AlertFiringTest.freshDatabase(app = RuntimeEnvironment.getApplication());
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each round
     * so callbacks posted by background work run. The final assertion fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The table's first two children come before the trains, then each train has a row and a
     * divider, so train k (from 0) sits at child 2 + 2k.
     */
    static String cell(TableLayout table, int child, int column) {
        return ((TextView) ((TableRow) table.getChildAt(child)).getChildAt(column)).getText().toString();
    }

    /**
     * Returns the next started activity, or null when the click started none.
     */
    Intent find(Main main, String from, String to) {
        ((TextView) main.findViewById(R.id.fromstation)).setText(from);
        ((TextView) main.findViewById(R.id.tostation)).setText(to);
        main.findViewById(R.id.btn_find).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mainOpensTrainsListWhichListsTheTrainsBetweenTheStations() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("activity", "Home")).setup().get();
        // A name not in the station list starts nothing and shows a toast.
        assertNull(find(main, "Secunderabad", "Nowhere"));
        assertEquals("Please choose stations from the list", ShadowToast.getTextOfLatestToast());

        Intent list = find(main, "Secunderabad", "Begumpet");
        assertEquals(TrainsList.class.getName(), list.getComponent().getClassName());
        // Ids come from the station list; "0000" to "2359" covers the whole day.
        assertEquals("161", list.getStringExtra("fromstationid"));
        assertEquals("126", list.getStringExtra("tostationid"));
        assertEquals("Secunderabad", list.getStringExtra("fromstation"));
        assertEquals("Begumpet", list.getStringExtra("tostation"));
        assertEquals("0000", list.getStringExtra("fromTime"));
        assertEquals("2359", list.getStringExtra("toTime"));

        ActivityController<TrainsList> c = Robolectric.buildActivity(TrainsList.class, list).setup();
        TrainsList trains = c.get();
        TableLayout table = trains.findViewById(R.id.maintable);
        // the eight Falaknuma-Lingampalli trains pass Secunderabad and then Begumpet: a row and a divider each
        waitFor(() -> table.getChildCount() == 2 + 16);
        assertEquals("47101", cell(table, 2, 0));
        assertEquals("05:32", cell(table, 2, 1));
        assertEquals("05:43", cell(table, 2, 2));
        // Child 8 is the fourth train, and the asterisk comes with its number.
        assertEquals("47104*", cell(table, 8, 0)); // runs on no weekend

        ((TableRow) table.getChildAt(4)).getChildAt(0).performClick();
        Intent details = shadowOf(trains).getNextStartedActivity();
        assertEquals(TrainDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("47102", details.getStringExtra("trainid"));
        assertEquals("http://timetable.mmts.stub/trains/47102", details.getStringExtra("detailsurl"));
        ((TableRow) table.getChildAt(4)).getChildAt(3).performClick();
        Intent track = shadowOf(trains).getNextStartedActivity();
        assertEquals(TrackYourTrain.class.getName(), track.getComponent().getClassName());
        assertEquals("47102", track.getStringExtra("trainid"));

        // the search is saved for the offline cache; swapping asks for the other direction
        AlertDatabase db = AlertDatabase.getInstance(app);
        // The search is saved in the background, hence the wait.
        waitFor(() -> db.getAllTrains().size() == 1);
        // Swapping reverses the stations and fetches again: 18 children, now led by 47150.
        trains.findViewById(R.id.swap).performClick();
        waitFor(() -> ((TextView) trains.findViewById(R.id.fromstationtxt)).getText().toString().equals("Begumpet")
                && table.getChildCount() == 18 && cell(table, 2, 0).equals("47150"));
        c.pause().stop().destroy();
    }

    @Test
    public void refreshWorksAgainAfterAnEmptyTrainList() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The timetable host always answers with an empty array, counting each request.
        server.on("timetable.mmts.stub", ex -> { calls.incrementAndGet(); StubServer.send(ex, 200, "application/json", "[]"); });
        Intent list = new Intent().putExtra("fromstationid", "161").putExtra("tostationid", "126")
                .putExtra("fromTime", "0000").putExtra("toTime", "2359");
        ActivityController<TrainsList> c = Robolectric.buildActivity(TrainsList.class, list).setup();
        TrainsList trains = c.get();
        // The first round is the load on start; each later round clicks refresh. Every round must
        // make a new request and hide the dialog, so an empty list does not leave refresh
        // unusable.
        for (int n = 1; n <= 3; n++) {
            final int expected = n;
            if (n > 1) shadowOf(trains).clickMenuItem(R.id.btn_refresh);
            waitFor(() -> calls.get() == expected && !trains.progressDialog.isShowing());
        }
        c.pause().stop().destroy();
    }

    @Test
    public void aSavedSearchIsListedOpenedFromTheCacheAndRemoved() throws Exception {
        AlertDatabase db = AlertDatabase.getInstance(app);
        TrainInfo t = new TrainInfo();
        t.trainName = "47103"; t.startTime = "09:32"; t.stopTime = "09:43"; t.runsOnWeekend = "y";
        List<TrainInfo> infos = new ArrayList<>();
        infos.add(t);
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // The same search saved again with a later date replaces the earlier row.
        db.saveTrain("Secunderabad", "Begumpet", "161", "126", "0900", "1000", "2000-01-01 00:00:00");
        // saved again (a refresh): the search is replaced, not lost
        db.saveTrain("Secunderabad", "Begumpet", "161", "126", "0900", "1000", now);
        db.saveTrainInfos(infos, now);
        assertEquals(now, db.getLastUpdatedDate("161", "126", "0900", "1000"));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView saved = main.findViewById(R.id.saved_searches);
        assertEquals(1, saved.getAdapter().getCount());
        // Times "0900" and "1000" appear as 09.00 and 10.00 after the station names.
        assertEquals("Secunderabad to Begumpet (09.00 - 10.00)", saved.getAdapter().getItem(0));

        // Opening a saved search passes its last-updated date, under which the trains were stored.
        saved.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(now, open.getStringExtra("lastupdated"));
        ActivityController<TrainsList> c = Robolectric.buildActivity(TrainsList.class, open).setup();
        TableLayout table = c.get().findViewById(R.id.maintable);
        // Four children: the two leading ones plus one train row and its divider.
        waitFor(() -> table.getChildCount() == 4);
        assertEquals("Begumpet", ((TextView) c.get().findViewById(R.id.tostationtxt)).getText().toString());
        assertEquals("47103", cell(table, 2, 0));
        assertEquals("09:32", cell(table, 2, 1));
        c.pause().stop().destroy();

        // A long click removes the search and the trains stored under its date.
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        assertEquals(0, saved.getAdapter().getCount());
        assertEquals(0, db.getAllTrains().size());
        assertEquals(0, db.getTrainInfosByDate(now).size());
    }

    @Test
    public void loadStationsGivesTheStationsAndWritesTheStationFile() throws Exception {
        List<StationInfo> stations = Main.loadStations(app);
        // Lookup is by exact name and returns 0 when none matches, as for "Lingampally".
        assertEquals(59, stations.size());
        AppUtils utils = new AppUtils();
        assertEquals(150, utils.getStationIdByName("Lingampalli", stations));
        assertEquals(0, utils.getStationIdByName("Lingampally", stations));

        // The file's first line is a JSON object whose "Stations" array lists the stations in the
        // same order, with ids as strings.
        JSONArray file = new JSONObject(utils.readFirstLine(new File(app.getFilesDir(), "Stations123.txt").getPath()))
                .getJSONArray("Stations");
        assertEquals(59, file.length());
        for (int i = 0; i < file.length(); i++) {
            JSONObject s = file.getJSONObject(i);
            assertEquals(stations.get(i).id, Integer.parseInt(s.getString("StationId")));
            assertEquals(stations.get(i).name, s.getString("StationName"));
            assertEquals(stations.get(i).latitude, s.getString("Latitude"));
        }
        // A JSON null latitude reads back as the text "null", while the file keeps Longitude as
        // JSON null.
        assertEquals("Aler", stations.get(0).name);
        assertEquals("null", stations.get(0).latitude);
        assertTrue(file.getJSONObject(0).isNull("Longitude"));
    }

    @Test
    public void aTrainsStopsAreSavedAndReadBack() {
        AlertDatabase db = AlertDatabase.getInstance(app);
        List<StationTime> stops = new ArrayList<>();
        stops.add(new StationTime("47101", "Aler", "06:05"));
        stops.add(new StationTime("47101", "Begumpet", "0643"));
        db.saveTrainStops(stops);
        // Saving the same stops twice still reads back two rows.
        db.saveTrainStops(stops);

        List<StationTime> read = db.getTrainStops("47101");
        assertEquals(2, read.size());
        assertEquals("47101", read.get(0).trainName);
        assertEquals("Aler", read.get(0).stationName);
        assertEquals("06:05", read.get(0).arrivalTime);
        // "0643" reads back as "06.43"; a time that already has a colon is unchanged.
        assertEquals("06.43", read.get(1).arrivalTime);
        // A StationTime with only the station name set finds Begumpet, so equality here does not
        // depend on train or time.
        assertEquals(1, read.indexOf(new StationTime(null, "Begumpet", null)));
        assertEquals(0, db.getTrainStops("47102").size());
    }
}
