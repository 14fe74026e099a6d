/*
 * Drives an alert from the database through its alarms to its notifications, in Robolectric.
 * BootCompleteListener re-arms the stored alerts. AlertAlarmReceiver turns a schedule alarm into a
 * running alarm, and the running alarm into a job. Each AlertJobService or AlertService run is one
 * tick: it reads the live feed and may post a notification, write history, cancel the running
 * alarm or delete a finished one-shot alert. Every test starts from the fresh database that
 * freshDatabase builds. Each test places the train in the feed with LiveFeedStandIn.at before each
 * tick. The helpers then read alarms by action, notifications by request code and history messages
 * in stored order.
 */
package com.evtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.LiveFeedStandIn;
import stubs.StubServer;

/** Alert firing: boot re-arming, the schedule and running alarms, and AlertJobService's ticks against the live feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertFiringTest {
    @Rule public StubServer server = new StubServer();
    Application app;
    AlertDatabase db;
    /**
     * Shadow of this test's AlarmManager; firedIntent and the alarm assertions read what the code
     * under test scheduled or cancelled through it.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // app is assigned inside the call, so it is already set when the next line asks it for the
        // alarm service.
        db = freshDatabase(app = RuntimeEnvironment.getApplication());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The app's database singleton, opened anew on this test's application; the live feed pointed at the stand-in. */
    static AlertDatabase freshDatabase(Application app) throws Exception {
        // Clearing the private static singleton field by reflection makes the getInstance call
        // below build a new database on this test's application, instead of returning one made
        // during an earlier test.
        Field f = AlertDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Tests overwrite this static URL (another port, another path), so setting it here on
        // every setup keeps one test's change from reaching the next.
        AppUtils.mmtsLiveUrl = "http://127.0.0.1/MMTSLiveeng.html";
        return AlertDatabase.getInstance(app);
    }

    /**
     * Builds a record with the fields as given and runsOnWeekend always true; a test needing false
     * sets it on the result. days holds day-of-week numbers separated by commas, or is empty for a
     * one-shot alert.
     */
    static AlertRecord alert(String route, String train, String station, String time, boolean repeat, String days, long created, boolean active) {
        AlertRecord r = new AlertRecord();
        r.route = route; r.trainNo = train; r.station = station; r.departureTime = time;
        r.isRepeat = repeat; r.days = days; r.runsOnWeekend = true; r.createdTime = created; r.isActive = active;
        return r;
    }

    /** Stops of train 47101 saved as the app saves them (cache of the stops of the train). */
    void saveStops() {
        // The order runs Falaknuma, Malakpet, Secunderabad, Begumpet, Lingampalli, so a feed
        // position at Malakpet lies before the Begumpet and Secunderabad alerts and Begumpet lies
        // after Secunderabad; every stop shares one time.
        List<StationTime> stops = new ArrayList<>();
        for (String s : Arrays.asList("Falaknuma", "Malakpet", "Secunderabad", "Begumpet", "Lingampalli"))
            stops.add(new StationTime("47101", s, "08:00"));
        db.saveTrainStops(stops);
    }

    /**
     * Scans every scheduled alarm and returns the saved intent of the first whose action matches.
     * Null means no such alarm is set, which the tests use to show a running alarm was cancelled
     * or never armed.
     */
    Intent firedIntent(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the notification posted under the alert's running request code, or null. */
    String notified(int reqCode) {
        // Notifications are looked up by id, and the code under test posts them under the alert's
        // request code; null both when none was posted and after cancelAll.
        Notification n = shadowOf(nm()).getNotification(reqCode);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    List<String> history() {
        List<String> msgs = new ArrayList<>();
        for (AlertHistory h : db.getAlertHistory()) msgs.add(h.message);
        return msgs;
    }

    void tick(Intent running) {
        // setupService takes the service through its creation, then onHandleWork runs one tick on
        // the test thread, so its effects can be asserted right after the call.
        Robolectric.setupService(AlertJobService.class).onHandleWork(running);
    }

    @Test
    public void bootRearmsAndTheAlarmsTrackTheTrainToItsStation() {
        // 86,400,000 ms is 24 hours, so this alert counts as created on an earlier day.
        long yesterday = System.currentTimeMillis() - 86400000L;
        // Three alerts: a one-shot created now, a one-shot created yesterday, and an inactive
        // repeating one on days 2 and 3.
        db.insertTrainAlert(alert("FL", "47101", "Begumpet", "08:30", false, "", System.currentTimeMillis(), true));
        db.insertTrainAlert(alert("LF", "47150", "Malakpet", "09:10", false, "", yesterday, true));
        db.insertTrainAlert(alert("HL", "47160", "Begumpet", "10:20", true, "2,3", yesterday, false));
        saveStops();

        new BootCompleteListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // the one-shot alert of an earlier day is gone; the inactive repeating one stays without an alarm
        assertEquals(2, db.getTrainAlerts().size());
        // Only the current, active one-shot alert gets an alarm on boot.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent schedule = firedIntent("alert.schedule.action");
        assertEquals("47101", schedule.getStringExtra("train_no"));
        // The schedule alarm's request code is parseTimeKey of train and time; the running alarm
        // below uses that value plus one, so the two alarms of one alert keep distinct
        // PendingIntents.
        assertEquals(AppUtils.parseTimeKey("47101", "08:30"), schedule.getIntExtra("req_code", 0));

        new AlertAlarmReceiver().onReceive(app, schedule);
        Intent running = firedIntent("alert.running.action");
        assertEquals(AppUtils.parseTimeKey("47101", "08:30") + 1, running.getIntExtra("req_code", 0));

        // Receiving the running alarm enqueues job id 1, whose service must be AlertJobService.
        new AlertAlarmReceiver().onReceive(app, running);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AlertJobService.class.getName(), jobs.getPendingJob(1).getService().getClassName());

        int code = running.getIntExtra("req_code", 0);
        // Malakpet is before Begumpet on the route: no notification yet, and the running alarm
        // stays armed for the next tick.
        LiveFeedStandIn.at("FL", "47101", "Malakpet");
        tick(running);
        assertNull(notified(code));
        assertTrue(firedIntent("alert.running.action") != null);

        // Reaching the alert station posts the arrival under the running code, records it once in
        // history, cancels the running alarm and deletes the one-shot alert.
        LiveFeedStandIn.at("FL", "47101", "Begumpet");
        tick(running);
        String arrived = "Train number 47101 travelling from Falaknuma to Lingampalli has arrived at Begumpet.";
        assertEquals(arrived, notified(code));
        assertEquals(Arrays.asList(arrived), history());
        assertNull(firedIntent("alert.running.action"));
        assertEquals(1, db.getTrainAlerts().size()); // the one-shot alert is done
    }

    @Test
    public void scheduleAlarmStartsTrackingOnlyOnTheAlertDays() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); today % 7 + 1 is tomorrow, e.g.
        // Saturday 7 gives 0 + 1 = 1 and Tuesday 3 gives 4.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Intent schedule = new Intent(app, AlertAlarmReceiver.class).setAction("alert.schedule.action")
                .putExtra("route", "FL").putExtra("train_no", "47101").putExtra("station", "Begumpet")
                .putExtra("req_code", 471010830).putExtra("is_repeat", true).putExtra("runs_on_weekend", true);

        // putExtra on the same intent replaces alert_days, so the second call below reuses every
        // other extra. With only tomorrow listed, no running alarm is set.
        new AlertAlarmReceiver().onReceive(app, schedule.putExtra("alert_days", "" + (today % 7 + 1)));
        assertNull(firedIntent("alert.running.action"));

        new AlertAlarmReceiver().onReceive(app, schedule.putExtra("alert_days", "" + today));
        // With today listed, the running alarm repeats every 60,000 ms, one minute.
        assertEquals(60000, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void ticksReportCrossedStoppedFinishedAndProblems() {
        // Repeats on all seven days, so the day check passes on any day the test runs.
        db.insertTrainAlert(alert("FL", "47101", "Secunderabad", "08:30", true, "1,2,3,4,5,6,7", 0, true));
        saveStops();
        Intent running = new Intent(app, AlertAlarmReceiver.class).setAction("alert.running.action")
                .putExtra("route", "FL").putExtra("train_no", "47101").putExtra("station", "Secunderabad")
                .putExtra("req_code", 471010831).putExtra("is_repeat", true)
                .putExtra("alarm_start_time", System.currentTimeMillis());
        String from = "Train number 47101 travelling from Falaknuma to Lingampalli ";

        // held at Malakpet: the first sighting is noted, ten minutes there is reported once
        LiveFeedStandIn.at("FL", "47101", "Malakpet");
        tick(running);
        assertEquals(0, history().size());
        db.deleteAlertUpdate("FL", "47101", "Secunderabad");
        db.insertAlertUpdate("FL", "47101", "Secunderabad", "Malakpet", System.currentTimeMillis() - 11 * 60000);
        tick(running);
        tick(running);
        assertEquals(Arrays.asList(from + "is stopped at Malakpet since 11 mins."), history());

        // Begumpet lies past Secunderabad, so the tick reports the alert station as crossed.
        LiveFeedStandIn.at("FL", "47101", "Begumpet");
        tick(running);
        assertEquals(from + "has crossed Secunderabad.", history().get(1));

        // The feed now shows only another train, so 47101 counts as finished for the day.
        LiveFeedStandIn.at("FL", "47222", "Begumpet");
        tick(running);
        assertEquals(from + "has finished journey for the day", history().get(2));

        // A connection that fails is reported as a tracking problem and written to history.
        AppUtils.mmtsLiveUrl = "http://127.0.0.1:81/MMTSLiveeng.html"; // nothing listens there
        tick(running);
        assertEquals("Problem while tracking train 47101 travelling from Falaknuma to Lingampalli.", history().get(3));
        // a repeating alert outlives its day's tracking
        assertEquals(1, db.getTrainAlerts().size());

        // offline: a network notice at most hourly, kept out of the history, tracking goes on
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        tick(running);
        assertEquals(app.getString(R.string.network_error_notification), notified(471010831));
        // After the notice is cleared, a second offline tick posts nothing and adds no history;
        // the time of the notice is kept per alert.
        nm().cancelAll();
        tick(running);
        assertNull(notified(471010831));
        assertEquals(4, history().size());
        assertFalse(db.getLastNetNotTime("FL", "47101", "Secunderabad") == 0);
    }

    @Test
    public void bothServicesReportALateArrivalOnceAndAFeedWithoutTheRoute() {
        // No action and no receiver: this intent goes straight to AlertService. Its start time is
        // 7,200,000 ms (two hours) ago, and each service writes the arrival once on its own run.
        Intent running = new Intent(app, AlertService.class).putExtra("route", "FL").putExtra("train_no", "47101")
                .putExtra("station", "Begumpet").putExtra("req_code", 471010831)
                .putExtra("alarm_start_time", System.currentTimeMillis() - 2 * 3600000L);
        String from = "Train number 47101 travelling from Falaknuma to Lingampalli ";
        LiveFeedStandIn.at("FL", "47101", "Begumpet");
        Robolectric.setupService(AlertService.class).onHandleIntent(running);
        assertEquals(Arrays.asList(from + "has arrived at Begumpet."), history());
        tick(running);
        assertEquals(Arrays.asList(from + "has arrived at Begumpet.", from + "has arrived at Begumpet."), history());

        // The feed at this path returns an object that lacks the route, which AlertService reports
        // as a finished journey.
        AppUtils.mmtsLiveUrl = "http://127.0.0.1/tadsc/getdata.jsp"; // an object with no route in it
        Robolectric.setupService(AlertService.class).onHandleIntent(running);
        assertEquals(from + "has finished journey for the day", history().get(2));
    }
}
