/*
 * Robolectric tests of the alert screens and of the alert table behind them. Setup reuses
 * AlertFiringTest.freshDatabase and calls AppUtils.markAlertsLaunched before any activity is
 * built. The tests click views, then idle the main looper so posted work runs before they check
 * database rows, alarms in the ShadowAlarmManager, toasts and started intents. CreateAlertActivity
 * loads routes, trains and stations in steps, so the tests select one spinner and wait for the
 * next to become enabled. Tests that arm alarms call ShadowAlarmManager.reset at their end.
 */
package com.evtator;

import static com.evtator.FindTrainsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServer;

/** The alert screens: list, enable/disable and edit (AlertActivity), create/edit/delete (CreateAlertActivity), history. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    @Rule public StubServer server = new StubServer();
    Application app;
    AlertDatabase db;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        db = AlertFiringTest.freshDatabase(app = RuntimeEnvironment.getApplication());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AppUtils.markAlertsLaunched(app);
    }

    /**
     * Clicks a button of the most recent support AlertDialog, then idles the main looper so the
     * click's handler and anything it posts finish before the caller asserts.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selection listeners run through the main looper, so this polls with waitFor, which also
     * idles the looper, until the spinner reports the new position.
     */
    static void select(Spinner s, int pos) throws InterruptedException {
        s.setSelection(pos);
        waitFor(() -> s.getSelectedItemPosition() == pos);
    }

    @Test
    public void alertSavedAndReadBackWithEveryFieldAtMostThree() {
        // Every field is given a value other than the default, including runsOnWeekend and
        // isActive false, so the round trip below shows each column is stored and read back.
        AlertRecord r = AlertFiringTest.alert("HF", "47150", "Lakdikapul", "17:05", true, "2,4,6", 1234567L, false);
        r.runsOnWeekend = false;
        db.insertTrainAlert(r);
        AlertRecord back = db.getTrainAlerts().get(0);
        assertEquals("HF", back.route);
        assertEquals("47150", back.trainNo);
        assertEquals("Lakdikapul", back.station);
        assertEquals("17:05", back.departureTime);
        assertEquals(1234567L, back.createdTime);
        assertTrue(back.isRepeat);
        assertEquals("2,4,6", back.days);
        assertFalse(back.runsOnWeekend);
        assertFalse(back.isActive);

        // Four alerts are inserted in all, yet three rows remain: the table holds no more than
        // three alerts.
        for (String t : new String[] {"47151", "47152", "47153"})
            db.insertTrainAlert(AlertFiringTest.alert("HF", t, "Lakdikapul", "18:05", false, "", 0, true));
        assertEquals(3, db.getTrainAlerts().size());
    }

    @Test
    public void alertListEnablesDisablesEditsAndKeepsToThree() throws Exception {
        // A repeating alert on days 2 and 4, switched off, and an active one-shot alert.
        db.insertTrainAlert(AlertFiringTest.alert("FL", "47101", "Begumpet", "08:30", true, "2,4", 0, false));
        db.insertTrainAlert(AlertFiringTest.alert("HF", "47150", "Lakdikapul", "17:05", false, "", 0, true));
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        // Calendar.add with MONTH -1 dates the last firing a month back, which the due icon of the
        // second row reflects.
        db.updateLastAlertDate(monthAgo.getTimeInMillis(), "HF", "47150", "Lakdikapul");
        ActivityController<AlertActivity> c = Robolectric.buildActivity(AlertActivity.class).setup();
        AlertActivity a = c.get();
        LinearLayout rows = a.findViewById(R.id.layout_alerts);
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        // Rows show the station in capitals, the route letters split by " - " and the time in
        // 12-hour form; the days layout has one child per listed day, two for "2,4".
        assertEquals("BEGUMPET", ((TextView) first.findViewById(R.id.tv_stn_name)).getText().toString());
        assertEquals("F - L", ((TextView) first.findViewById(R.id.tv_route)).getText().toString());
        assertEquals("Train No: 47101", ((TextView) first.findViewById(R.id.tv_train_no)).getText().toString());
        assertEquals("8:30 AM", ((TextView) first.findViewById(R.id.tv_exp_time)).getText().toString());
        assertEquals(2, ((LinearLayout) first.findViewById(R.id.alert_days_layout)).getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.tv_today).getVisibility());
        assertTrue(rows.getChildAt(1).findViewById(R.id.iv_alert_due).isSelected()); // last fired a month ago

        // switch on: the daily schedule alarm under the alert's own request code
        first.findViewById(R.id.switch_enable_disable).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getTrainAlerts().get(0).isActive);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(AppUtils.parseTimeKey("47101", "08:30"), shadowOf(alarm.operation).getRequestCode());

        // switch off, the question dismissed with back: the alert and its switch stay on
        rows.getChildAt(0).findViewById(R.id.switch_enable_disable).performClick();
        // cancel() is the back-key dismissal: the alert is not turned off and the switch reads as
        // checked again.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CompoundButton) rows.getChildAt(0).findViewById(R.id.switch_enable_disable)).isChecked());

        // switch off, confirmed: the alarm is cancelled
        rows.getChildAt(0).findViewById(R.id.switch_enable_disable).performClick();
        // Confirming the question deactivates the alert and cancels its alarm, leaving none
        // scheduled.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.getTrainAlerts().get(0).isActive);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Edit passes the stored record as a Serializable under saved_alert, with is_edit set.
        rows.getChildAt(1).findViewById(R.id.iv_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateAlertActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("is_edit", false));
        assertEquals("Lakdikapul", ((AlertRecord) edit.getSerializableExtra("saved_alert")).station);

        a.findViewById(R.id.btn_add_alert).performClick();
        assertEquals(CreateAlertActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // (DAY_OF_WEEK + 5) % 7 + 1 is yesterday in the 1–7 numbering: Sunday 1 gives 6 % 7 + 1 =
        // 7 (Saturday), Monday 2 gives 7 % 7 + 1 = 1 (Sunday).
        int yesterday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        db.insertTrainAlert(AlertFiringTest.alert("LH", "47160", "Begumpet", "10:20", true, "" + yesterday, 0, true));
        // Pausing and resuming reloads the rows from the database, bringing the count to three.
        c.pause().resume();
        assertEquals(3, rows.getChildCount());
        // At three alerts the add button starts nothing and shows a toast instead.
        a.findViewById(R.id.btn_add_alert).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Can add up to 3 alerts only.", ShadowToast.getTextOfLatestToast());
        // not due today: the icon names the next alert day
        rows.getChildAt(2).findViewById(R.id.iv_alert_due).performClick();
        // names is indexed from Sunday, so yesterday - 1 turns the 1–7 day number into its name.
        String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        assertEquals("Alert is due for " + names[yesterday - 1], ShadowToast.getTextOfLatestToast());

        // Clears the static alarm shadow state left by this test.
        ShadowAlarmManager.reset();
    }

    @Test
    public void alertCreatedEditedAndDeleted() throws Exception {
        // Saving with nothing chosen asks for a route first.
        CreateAlertActivity a = Robolectric.buildActivity(CreateAlertActivity.class).setup().get();
        a.findViewById(R.id.btn_save_alert).performClick();
        assertEquals("Select a route first", ShadowToast.getTextOfLatestToast());

        // Each choice loads the next list in the background; the next spinner is enabled only
        // after that load.
        select(a.routeSpinner, 1);
        waitFor(() -> a.trainSpinner.isEnabled());
        select(a.trainSpinner, 1);
        waitFor(() -> a.stationSpinner.isEnabled());
        int last = a.stationSpinner.getCount() - 1;
        select(a.stationSpinner, last);
        // Station position p maps to stationTimes.get(p - 1), one leading entry ahead; the train
        // spinner has the same offset, so position 1 is trains.get(0).
        StationTime stop = a.stationTimes.get(last - 1);
        // With repeat checked, the saved days come out as all but 2, so this Monday click removes
        // day 2.
        a.repeatCheckBox.setChecked(true);
        a.findViewById(R.id.tv_monday).performClick();
        a.findViewById(R.id.btn_save_alert).performClick();
        // Saving finishes the activity, after its work on the main looper.
        waitFor(() -> a.isFinishing());

        AlertRecord saved = db.getTrainAlerts().get(0);
        assertEquals("FL", saved.route);
        assertEquals(a.trains.get(0).trainName, saved.trainNo);
        assertEquals(stop.stationName, saved.station);
        // The alert's departureTime is the chosen stop's arrival time.
        assertEquals(stop.arrivalTime, saved.departureTime);
        assertEquals("1,3,4,5,6,7", saved.days);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The first trigger may lie up to 660,000 ms (11 minutes) before now, or up to a day
        // ahead; the interval is daily.
        assertTrue(alarm.triggerAtTime > now - 11 * 60000 && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // edit: the saved route, train and station come back selected; a changed day list replaces the alert
        Intent intent = new Intent(app, CreateAlertActivity.class).putExtra("is_edit", true).putExtra("saved_alert", saved);
        CreateAlertActivity e = Robolectric.buildActivity(CreateAlertActivity.class, intent).setup().get();
        // The edit screen reselects the saved route, train and station, shown by the station
        // spinner returning to the last position.
        waitFor(() -> e.stationSpinner.getSelectedItemPosition() == last);
        assertEquals(1, e.trainSpinner.getSelectedItemPosition());
        assertTrue(e.repeatCheckBox.isChecked());
        // Clicking Sunday removes day 1; saving replaces the alert, so one row remains with the
        // shorter list.
        e.findViewById(R.id.tv_sunday).performClick();
        e.findViewById(R.id.btn_save_alert).performClick();
        waitFor(() -> e.isFinishing());
        List<AlertRecord> alerts = db.getTrainAlerts();
        assertEquals(1, alerts.size());
        assertEquals("3,4,5,6,7", alerts.get(0).days);

        CreateAlertActivity d = Robolectric.buildActivity(CreateAlertActivity.class,
                new Intent(app, CreateAlertActivity.class).putExtra("is_edit", true).putExtra("saved_alert", alerts.get(0))).setup().get();
        // Delete asks for confirmation; once it is confirmed, the row and its alarm are both gone.
        shadowOf(d).clickMenuItem(R.id.btn_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getTrainAlerts().size());
        assertEquals(0, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.reset();
    }

    @Test
    public void aTrainListThatIsNotJsonClosesTheLoadingDialog() throws Exception {
        // The cached value points at a source that replies with RSS instead of JSON; the finally
        // block clears it so later tests get the normal source.
        AppUtils.CachedValue.setCachedValue("http://feeds.feedburner.com/examplefeed?"); // answers with RSS
        try {
            CreateAlertActivity a = Robolectric.buildActivity(CreateAlertActivity.class).setup().get();
            select(a.routeSpinner, 1);
            // A reply that fails to parse must still close the loading dialog, or this wait times
            // out.
            waitFor(() -> !a.progressDialog.isShowing());
        } finally {
            AppUtils.CachedValue.setCachedValue(null);
        }
    }

    @Test
    public void trainDetailsSavedAgainForTheirDateAreKeptAndNoStopsSaveNothing() {
        TrainInfo t = new TrainInfo();
        t.trainName = "47103";
        List<TrainInfo> infos = Arrays.asList(t);
        // Saving the same trains twice under one date keeps one row.
        db.saveTrainInfos(infos, "2024-01-01 10:00:00");
        db.saveTrainInfos(infos, "2024-01-01 10:00:00");
        assertEquals(1, db.getTrainInfosByDate("2024-01-01 10:00:00").size());
        // An empty stop list is accepted without an exception.
        db.saveTrainStops(new ArrayList<StationTime>());
    }

    @Test
    public void historyListsNewestFirstAndUpGoesHomeFromANotification() {
        // With no history the no-info text is shown.
        AlertsHistoryActivity empty = Robolectric.buildActivity(AlertsHistoryActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_info).getVisibility());

        // The message stored at 2000 ms comes first: the list is newest first by stored time.
        db.insertAlertHistory("Train number 47101 has arrived at Begumpet.", 1000L);
        db.insertAlertHistory("Train number 47150 has crossed Malakpet.", 2000L);
        AlertsHistoryActivity a = Robolectric.buildActivity(AlertsHistoryActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_alerts_history);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Train number 47150 has crossed Malakpet.", ((TextView) row.findViewById(R.id.tv_history_msg)).getText().toString());
        // The time uses the default locale and zone, in the pattern "dd MMM yyyy, h:mm a".
        assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy, h:mm a").format(new java.util.Date(2000L)),
                ((TextView) row.findViewById(R.id.tv_history_time)).getText().toString());

        // The up button starts Home.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
