/*
 * Covers the train screens under Robolectric, against the StubServer rule and a freshly emptied
 * alert database. TrainsList's live countdown is driven by LiveFeedStandIn positions. Also tested
 * are the last-updated sightings table, the train details spinner and route, and the fares tables.
 * The arrival and departure board is checked, including how it ends a failed load, and so is the
 * track-your-train page. Background loads are polled with FindTrainsTest.waitFor, and cells are
 * read with its cell helper. Tests whose activity keeps working take it down through pause, stop
 * and destroy before returning.
 */
package com.evtator;

import static com.evtator.FindTrainsTest.cell;
import static com.evtator.FindTrainsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import stubs.LiveFeedStandIn;
import stubs.StubServer;

/** The live next train, train schedule, fares, arrival/departure boards and track-your-train screens. */
@RunWith(RobolectricTestRunner.class)
public class TrainScreensTest {
    @Rule public StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        // The three live board addresses point at the local host, so their requests reach the
        // handler the server rule holds for that host, which a test may replace.
        AppUtils.tadUrl = "http://127.0.0.1/tadsc/getdata.jsp?action=gettad&l=e";
        AppUtils.tadHybridUrl = "http://127.0.0.1/tadsc/getDataHyb.jsp?action=gettad&l=e";
        AppUtils.tadKcgUrl = "http://127.0.0.1/tadsc/getDataKcg.jsp?action=gettad&l=e";
        // Each test starts from an emptied database, so train numbers and sightings stored by
        // another test are not seen.
        AlertFiringTest.freshDatabase(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Text of a TextView in any activity.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void trainsListCountsDownToTheNextTrainOfTheLiveFeed() throws Exception {
        // Malakpet to Secunderabad is 4+4+2+2+2+7 = 21 minutes on the Falaknuma-Lingampalli line
        LiveFeedStandIn.at("FL", "47105", "Malakpet");
        // The journey runs from Secunderabad, id 161, to Begumpet, id 126, with a time window
        // spanning the whole day from 0000 to 2359.
        Intent intent = new Intent().putExtra("fromstation", "Secunderabad").putExtra("tostation", "Begumpet")
                .putExtra("fromstationid", "161").putExtra("tostationid", "126").putExtra("fromTime", "0000").putExtra("toTime", "2359");
        ActivityController<TrainsList> c = Robolectric.buildActivity(TrainsList.class, intent).setup();
        TrainsList list = c.get();
        waitFor(() -> text(list, R.id.traingno).equals("47105"));
        // The countdown from 00:21:00 may already have ticked, so anything from 00:20:00 to
        // 00:21:00 passes; the failure message shows the text actually read.
        assertTrue(text(list, R.id.reachtime), text(list, R.id.reachtime).matches("00:(21:00|20:[0-5]\\d)"));
        assertTrue(text(list, R.id.txtlocation).contains("Malakpet"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.timer_layout).getVisibility());

        // once the train is past the boarding station, no train is still to come
        LiveFeedStandIn.at("FL", "47105", "Begumpet");
        // The wait lasts until a later feed read replaces the countdown with the message naming
        // the boarding station.
        waitFor(() -> list.findViewById(R.id.tv_timer_msg).getVisibility() == View.VISIBLE);
        assertTrue(text(list, R.id.tv_timer_msg).contains("already crossed your boarding point Secunderabad"));
        // The controller takes the activity through pause, stop and destroy before the test
        // returns.
        c.pause().stop().destroy();
    }

    @Test
    public void theLatestSightingOfATrainAtAStationIsKeptAmongTheLastTwenty() {
        AlertDatabase db = AlertDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Twenty sightings at Begumpet, for trains 47100 to 47119 at times 1000 to 1019, fill the
        // table. The twenty-first, 47150 at Malakpet, pushes out the oldest, 47100 at 1000, whose
        // time then reads 0.
        for (int i = 0; i < 20; i++) db.insertLastUpdated("" + (47100 + i), "Begumpet", 1000L + i);
        db.insertLastUpdated("47150", "Malakpet", 5000L);
        assertEquals(5000L, db.getLastUpdatedTime("47150", "Malakpet"));
        assertEquals(0L, db.getLastUpdatedTime("47100", "Begumpet")); // the oldest made room
        // Writing the same train and station again yields the newer time 6000, not the first one.
        db.insertLastUpdated("47150", "Malakpet", 6000L);
        assertEquals(6000L, db.getLastUpdatedTime("47150", "Malakpet"));
    }

    @Test
    public void trainDetailsShowsTheStopsOfTheChosenTrain() throws Exception {
        Intent intent = new Intent().putExtra("activity", "TrainsList").putExtra("trainid", "47103")
                .putExtra("detailsurl", "http://timetable.mmts.stub/trains/47103");
        ActivityController<TrainDetails> c = Robolectric.buildActivity(TrainDetails.class, intent).setup();
        Spinner spinner = c.get().findViewById(R.id.trainnumber);
        TableLayout route = c.get().findViewById(R.id.trainroute);
        // 48 trains after the "--Select Train--" line; 22 stops of 47103, a row and a divider each after the header and the message row
        waitFor(() -> spinner.getCount() == 49 && route.getChildCount() == 2 + 44);
        // The intent's trainid is the spinner's preselected entry.
        assertEquals("47103", spinner.getSelectedItem());
        assertEquals("Falaknuma", cell(route, 2, 1));
        assertEquals("09:00", cell(route, 2, 2));
        assertEquals("Lingampalli", cell(route, 44, 1));
        assertEquals("10:10", cell(route, 44, 2));
        c.pause().stop().destroy();
    }

    @Test
    public void trainDetailsFallsBackToTheStoredListAndStaysWhenARouteFails() throws Exception {
        // Two numbers saved in the database give a three-entry spinner, with the select line, when
        // the server's list comes back empty.
        List<StationTime> stored = new ArrayList<>();
        for (String n : new String[] {"47101", "47102"}) stored.add(new StationTime(n, null, null));
        AlertDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).saveTrainNumbers(stored);
        // the list comes back as list[0] says and every route request fails
        String[] list = {"[]"};
        // Only /trainslist is answered, with whatever list[0] holds at that moment; every other
        // path gets 404, so any route load fails.
        server.on("timetable.mmts.stub", ex -> StubServer.send(ex, ex.getRequestURI().getPath().equals("/trainslist") ? 200 : 404, "application/json", list[0]));
        ActivityController<TrainDetails> c = Robolectric.buildActivity(TrainDetails.class, new Intent().putExtra("activity", "Home")).setup();
        Spinner spinner = c.get().findViewById(R.id.trainnumber);
        waitFor(() -> spinner.getCount() == 3);
        // an empty or broken list ends a refresh, so the next one is taken
        for (String reply : new String[] {"[]", "<html>busy</html>"}) {
            list[0] = reply;
            // Choosing refresh sets refreshing at once. The test then waits for it to clear and
            // the progress dialog to close before trying the next reply.
            c.get().onOptionsItemSelected(new RoboMenuItem(R.id.btn_refresh));
            assertTrue(c.get().refreshing);
            waitFor(() -> !c.get().refreshing && !c.get().progressDialog.isShowing());
        }
        // Picking the second stored train asks for its route, which gets 404; the network toast
        // appears and the screen stays open.
        spinner.setSelection(2);
        waitFor(() -> "Please check your network connection or try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void faresShowTheTableOfTheCheckedTerminus() {
        FaresActivity fares = Robolectric.buildActivity(FaresActivity.class).setup().get();
        TableLayout table = fares.findViewById(R.id.table_layout);
        // Seven rows are shown for the terminus checked at start.
        assertEquals(7, table.getChildCount());
        assertEquals("Chandanagar\nHafizpet\nHitech City", ((TextView) table.getChildAt(0).findViewById(R.id.tv_stations)).getText().toString());

        ((RadioButton) fares.findViewById(R.id.radio_secunderabad)).setChecked(true);
        assertEquals(4, table.getChildCount());
        assertEquals("Hafizpet", ((TextView) table.getChildAt(2).findViewById(R.id.tv_stations)).getText().toString());
        assertEquals("750", ((TextView) table.getChildAt(2).findViewById(R.id.tv_fare3)).getText().toString());
        assertTrue(!((RadioButton) fares.findViewById(R.id.radio_lingampally)).isChecked());
    }

    @Test
    public void arrivalDepartureShowsTheBoardOfTheChosenStationAndType() throws Exception {
        ArrivalDeparture ad = Robolectric.buildActivity(ArrivalDeparture.class).setup().get();
        TableLayout board = ad.findViewById(R.id.trainroute);
        // Secunderabad, both: the next ten trains through it
        waitFor(() -> board.getChildCount() == 1 + 20);

        ((RadioButton) ad.findViewById(R.id.Kacheguda)).setChecked(true);
        ((RadioButton) ad.findViewById(R.id.Arrival)).setChecked(true);
        // Both changes reload the board. The wait is for 21 children whose first train row is
        // already marked ARR and starts with a 47 number, so the earlier board is never the one
        // checked.
        waitFor(() -> board.getChildCount() == 21 && ((TextView) ((LinearLayout) ((TableRow) board.getChildAt(1)).getChildAt(0)).getChildAt(1)).getText().toString().equals("ARR")
                && cell(board, 1, 1).startsWith("47"));
        // Train rows are the odd children 1 to 19, each followed by a divider. Every one must be
        // an arrival whose cell reads 47 and three digits, a space, some text, a spaced dash and
        // more text.
        for (int i = 1; i < 21; i += 2) {
            LinearLayout dest = (LinearLayout) ((TableRow) board.getChildAt(i)).getChildAt(0);
            assertEquals("ARR", ((TextView) dest.getChildAt(1)).getText().toString());
            assertTrue(cell(board, i, 1).matches("47\\d\\d\\d .+ - .+"));
        }
    }

    @Test
    public void anEmptyBrokenOrBoardlessReplyEndsTheLoadSoARefreshAsksAgain() throws Exception {
        // The reply body is read from reply[0] at request time, so changing it between refreshes
        // changes what the next load receives.
        String[] reply = {"{}"};
        server.on("127.0.0.1", ex -> StubServer.send(ex, 200, "application/json", reply[0]));
        ArrivalDeparture ad = Robolectric.buildActivity(ArrivalDeparture.class).setup().get();
        // An empty object ends the first load with No Trains Available and the progress dialog
        // closed.
        waitFor(() -> "No Trains Available".equals(ShadowToast.getTextOfLatestToast()) && !ad.progressDialog.isShowing());
        // An HTML page gives the network toast, and an object with an error key gives No Data
        // Available; each refresh loads again because the previous load has ended.
        for (String[] next : new String[][] {{"<html>busy</html>", "Please check your network connection or try again later."},
                {"{\"error\":\"busy\"}", "No Data Available"}}) {
            reply[0] = next[0];
            ad.onOptionsItemSelected(new RoboMenuItem(R.id.btn_refresh));
            waitFor(() -> next[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // No load is left marked as running after all three outcomes.
        assertTrue(!ad.loading);
    }

    @Test
    public void trackYourTrainShowsTheTrainNumberOrHidesIt() {
        // With a trainid extra, the number is shown above the page.
        TrackYourTrain track = Robolectric.buildActivity(TrackYourTrain.class, new Intent().putExtra("trainid", "47102")).setup().get();
        assertEquals("Train No : 47102", text(track, R.id.txtTrainId));
        assertEquals("https://enquiry.indianrail.gov.in/ntes/", shadowOf((android.webkit.WebView) track.findViewById(R.id.webview1)).getLastLoadedUrl());
        // Without the extra, the train number row is hidden.
        TrackYourTrain plain = Robolectric.buildActivity(TrackYourTrain.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.train_id_layout).getVisibility());
    }
}
