/*
 * Shows the saved train alerts as a list of rows and lets the user switch each one on or off, edit
 * it, or add a new one. onResume reloads the records from AlertDatabase and rebuilds every row
 * whenever needsRefresh is set. The switch handlers, dialog callbacks and edit and add actions set
 * that flag, and several of them call onResume directly so the rows match the stored state.
 * Enabling schedules a broadcast to AlertAlarmReceiver through AlarmManager ten minutes before
 * departure. Disabling cancels alarms through AppUtils and stores the record as inactive. Each
 * row's due indicator is worked out from the record's day list and the last alert date kept in the
 * database.
 */
package com.evtator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Rows are discarded and inflated again on every refresh, so no per-row view state outlives a
 * refresh.
 */
public class AlertActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts true so the first onResume after onCreate loads the list; each refresh sets it back
     * to false.
     */
    boolean needsRefresh = true;
    LinearLayout alertsContainer;
    AlertDatabase alertDatabase;
    /**
     * Holds the records from the last refresh; addAlert counts it to enforce the limit of three.
     */
    ArrayList<AlertRecord> alerts = new ArrayList<>();
    LayoutInflater inflater;
    Toolbar toolbar;

    /**
     * Turns a 24-hour "HH:mm" string into 12-hour form, e.g. "18:05" becomes "6:05 PM". Periods
     * are stripped and the text is uppercased, so a marker written as "p.m." also ends up as "PM".
     * A string that cannot be parsed yields "00:00".
     */
    private String formatTime(String time) {
        try {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            Date date = df.parse(time);
            SimpleDateFormat format = new SimpleDateFormat("h:mm a");
            return format.format(date).replace(".", "").toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "00:00";
    }

    /**
     * All chips share one LayoutParams: the widest measured label plus 10 px, so every chip has
     * the same width, with 3 dp on each side. Text colour alternates by position, red at indexes
     * 0, 2, 4 and green at 1, 3, 5.
     */
    private void addDayViews(int maxTextWidth, LinearLayout alertDaysLayout, String[] days) {
        LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(maxTextWidth + 10, ViewGroup.LayoutParams.WRAP_CONTENT);
        int direction = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        dayParams.setMargins(direction, 0, direction, 0);
        for (int i = 0; i < days.length; i++) {
            TextView dayView = new TextView(this);
            dayView.setGravity(Gravity.CENTER);
            dayView.setBackgroundResource(R.drawable.day_bg_shape);
            dayView.setSingleLine();
            dayView.setTextSize(14f);
            dayView.setText(days[i]);
            dayView.setTextColor(Color.parseColor(i % 2 == 0 ? "#bf0200" : "#009800"));
            alertDaysLayout.addView(dayView, dayParams);
        }
    }

    /**
     * Offsets are measured from the bottom right corner because of the gravity. With screen width
     * 1080, anchor left 900, width 96 and 40 dp = 80 px, xOffset = 1080 - 900 - (96 - 80) = 164,
     * so the toast's right edge lands at 916, which is 80 px left of the anchor's right edge at
     * 996.
     */
    private void showToastAbove(View v, String contentText) {
        Rect anchorRect = new Rect();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
        int pixelValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        boolean isVisible = v.getGlobalVisibleRect(anchorRect);
        // If the anchor has no visible area, both offsets stay 0 and the toast shows at the
        // bottom right corner.
        int yOffset = 0;
        int xOffset = 0;
        if (isVisible) {
            xOffset = metrics.widthPixels - anchorRect.left - (anchorRect.width() - padding);
            // The toast's bottom edge lands at the anchor's bottom plus its height plus 20 dp. For
            // example, height 1920, bottom 500, height 48 and 20 dp = 40 px give 1332.
            yOffset = metrics.heightPixels - anchorRect.bottom - anchorRect.height() - pixelValue;
        }
        Toast toast = Toast.makeText(getApplicationContext(), contentText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, xOffset, yOffset);
        toast.show();
    }

    /**
     * Only active alerts can be due. days holds comma-separated Calendar day numbers, Sunday 1
     * to Saturday 7, e.g. "2,4,6".
     */
    private boolean isAlertDue(AlertRecord alert) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (alert.isActive) {
            // Today is not one of the alert days: not due, except on Sunday for trains not running on weekends
            if (!TextUtils.isEmpty(alert.days) && !alert.days.contains("" + day)) {
                // An alert that runs on weekends is held strictly to its listed days, while any
                // other alert is still checked on Sunday (day 1). An empty day list skips this
                // filter entirely.
                if (alert.runsOnWeekend) {
                    return false;
                }
                if (day != 1) {
                    return false;
                }
            }
            long lastAlertTime = alertDatabase.getLastAlertDate(alert.route, alert.trainNo, alert.station);
            // A stored value of 0 means no alert has been recorded for this train and station, so
            // it counts as due.
            if (lastAlertTime == 0) {
                return true;
            }
            // For example, a last alert on day 100 of this year makes the alert due on day 101 but
            // not again on day 100.
            Calendar lastAlertDay = Calendar.getInstance(TimeZone.getDefault());
            lastAlertDay.setTimeInMillis(lastAlertTime);
            // Due unless it already fired today (same year and day of year).
            return cal.get(Calendar.YEAR) != lastAlertDay.get(Calendar.YEAR)
                    || cal.get(Calendar.DAY_OF_YEAR) > lastAlertDay.get(Calendar.DAY_OF_YEAR);
        }
        return false;
    }

    /**
     * Returns the weekday name of the next alert day, or null for an inactive alert. Each entry is
     * one digit, so sorting the strings gives numeric order. For example, on Wednesday (4) with
     * "2,4,6" the loop picks "6" and the result is "Friday".
     */
    private String nextAlertDay(AlertRecord alert){
        if(alert.isActive){
            // Parsing below throws NumberFormatException if days is empty or holds anything but
            // digits and commas.
            String[] alertDays = alert.days.split(",");
            Arrays.sort(alertDays);
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // "1" works as the not-found marker: the loop only takes a day greater than today, and
            // today is at least 1, so it can never pick "1".
            String nextDay = "1";
            for (String alertDay : alertDays) {
                int parsedDay = Integer.parseInt(alertDay);
                // Sunday is passed over unless runsOnWeekend is set.
                if (!alert.runsOnWeekend && parsedDay == 1) {
                    continue;
                }
                if (parsedDay > day) {
                    nextDay = alertDay;
                    break;
                }
            }
            // No later day this week: the first listed day of next week, passing over Sunday
            // unless runsOnWeekend is set.
            if(nextDay.equals("1")){
                nextDay = (!alert.runsOnWeekend && alertDays[0].equals("1") && alertDays.length>1) ? alertDays[1] : alertDays[0];
            }
            // nextDay is a single digit here, so exactly one replacement applies, and the names it
            // inserts contain no digits for later replacements to hit.
            nextDay = nextDay.replace("1", "Sunday")
                    .replace("2", "Monday")
                    .replace("3", "Tuesday")
                    .replace("4", "Wednesday")
                    .replace("5", "Thursday")
                    .replace("6", "Friday")
                    .replace("7", "Saturday");
            return nextDay;
        }
        return null;
    }

    /**
     * Maps each digit in a comma list to a two-letter name and keeps the commas, e.g. "2,4,6"
     * becomes "Mo,We,Fr".
     */
    private String abbreviateDays(String days) {
        days = days.replace("1", "Su")
                .replace("2", "Mo")
                .replace("3", "Tu")
                .replace("4", "We")
                .replace("5", "Th")
                .replace("6", "Fr")
                .replace("7", "Sa");
        return days;
    }

    /**
     * Asks before disabling, and both answers rebuild the list. After "Yes" the rows show the new
     * stored state. After "No", or when the dialog is cancelled, the rebuild turns the
     * just-unchecked switch back on from the stored state.
     */
    private void confirmDisable(final AlertRecord alert) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The status is stored before the refresh so that the reload reads the record as
                // inactive.
                disableAlert(alert);
                needsRefresh = true;
                // The flag must be set before this call, because onResume only rebuilds when
                // needsRefresh is true.
                onResume();
            }
        });
        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                needsRefresh = true;
                onResume();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                needsRefresh = true;
                onResume();
            }
        });
        alertBuilder.setMessage("Disable this alert?");
        alertBuilder.create().show();
    }

    /**
     * Schedules the alert and marks it active. The request code from parseTimeKey identifies the
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
     * AlertAlarmReceiver uses this code plus 1 for its one-minute tracking alarm.
     */
    private void enableAlert(final AlertRecord alert) {
        int reqCode = AppUtils.parseTimeKey(alert.trainNo, alert.departureTime);
        Intent alarmIntent = new Intent(this, AlertAlarmReceiver.class);
        alarmIntent.setAction("alert.schedule.action");
        // The record's route, trainNo and station travel under the keys route, train_no and
        // station. The receiver and job service read these same keys.
        alarmIntent.putExtra("route", alert.route);
        alarmIntent.putExtra("train_no", alert.trainNo);
        alarmIntent.putExtra("station", alert.station);
        alarmIntent.putExtra("req_code", reqCode);
        alarmIntent.putExtra("is_repeat", alert.isRepeat);
        // One-shot alerts carry an empty day list, and the receiver reads the days only when
        // is_repeat is true.
        alarmIntent.putExtra("alert_days", alert.isRepeat ? alert.days : "");
        alarmIntent.putExtra("runs_on_weekend", alert.runsOnWeekend);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // departureTime must be "HH:mm"; a value of another shape throws here. Today's date,
        // seconds and milliseconds are kept, and only the hour and minute are replaced.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(alert.departureTime.split(":")[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(alert.departureTime.split(":")[1]));
        // 600000 ms is ten minutes, so "08:30" triggers at about 08:20 today. A time already past
        // today is passed as is, and AlarmManager delivers a past trigger time right away.
        long timeInMillis = calendar.getTimeInMillis() - 600000;
        // Repeating alerts fire daily and the receiver drops unlisted days.
        if (alert.isRepeat) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(getApplicationContext(), reqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis,
                    PendingIntent.getBroadcast(getApplicationContext(), reqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The active status is written only after the alarm is registered.
        alertDatabase.updateAlertStatus(true, alert);
        Toast.makeText(getApplicationContext(), "Alert enabled", Toast.LENGTH_SHORT).show();
        Log.i("Alert Activity", " Alarm set by switch");
    }

    /**
     * Inflates one row per loaded record, in list order, each with a 12 dp top margin, and wires
     * that row's due icon, switch and edit button to the record.
     */
    private void populateAlerts() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()), 0, 0);

        for (int j = 0; j < alerts.size(); j++) {
            final AlertRecord alert = alerts.get(j);
            // Inflated without a parent, so the shared params are applied explicitly before the
            // row is added.
            View v = inflater.inflate(R.layout.alert_layout, null);
            TextView tvStation = v.findViewById(R.id.tv_stn_name);
            final ImageView alertDue = v.findViewById(R.id.iv_alert_due);
            SwitchCompat switchAlarm = v.findViewById(R.id.switch_enable_disable);
            TextView tvRoute = v.findViewById(R.id.tv_route);
            TextView tvTrainNo = v.findViewById(R.id.tv_train_no);
            TextView tvExpTime = v.findViewById(R.id.tv_exp_time);
            TextView tvAlertDays = v.findViewById(R.id.tv_alert_days);
            // The due icon's selected state reflects isAlertDue. A row that is not due gets a
            // click message only when nextAlertDay returns a day, which it does only for active
            // alerts.
            if(isAlertDue(alert)){
                alertDue.setSelected(true);
                alertDue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String alertText = "Alert is due for today";
                        showToastAbove(alertDue, alertText);
                    }
                });
            }else {
                alertDue.setSelected(false);
                final String nextDay = nextAlertDay(alert);
                if(nextDay!=null){
                    alertDue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String alertText = "Alert is due for "+nextDay;
                            showToastAbove(alertDue, alertText);
                        }
                    });
                }
            }
            LinearLayout alertDaysLayout = v.findViewById(R.id.alert_days_layout);
            tvStation.setText(alert.station.toUpperCase());
            // The checked state is set before the listener is attached below, so filling in the
            // row triggers neither enabling nor the confirm dialog.
            switchAlarm.setChecked(alert.isActive);
            // route must have at least two characters; its first two show as "X - Y".
            tvRoute.setText(alert.route.substring(0, 1) + " - " + alert.route.substring(1, 2));
            tvTrainNo.setText("Train No: " + alert.trainNo);
            tvExpTime.setText(formatTime(alert.departureTime));

            if (alert.isRepeat) {
                v.findViewById(R.id.tv_today).setVisibility(View.GONE);
                tvAlertDays.setVisibility(View.VISIBLE);
                alertDaysLayout.setVisibility(View.VISIBLE);
                // Abbreviating before splitting gives chip labels such as "Mo" and "We", which are
                // also measured to set the chip width.
                String truncatedDays = abbreviateDays(alert.days);
                String[] alertDays = truncatedDays.split(",");
                addDayViews(AppUtils.measureMaxTextWidth(this, alertDays), alertDaysLayout, alertDays);
            } else {
                tvAlertDays.setVisibility(View.GONE);
                alertDaysLayout.setVisibility(View.GONE);
            }
            // Turning the switch on enables the alert and rebuilds at once. Turning it off only
            // asks, and the dialog's callbacks decide the outcome and rebuild.
            switchAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        enableAlert(alert);
                        needsRefresh = true;
                        onResume();
                    } else {
                        confirmDisable(alert);
                    }
                }
            });
            // Opens the editor with the record as "saved_alert". The flag makes the list rebuild
            // when the user returns.
            v.findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), CreateAlertActivity.class);
                    i.putExtra("is_edit", true);
                    i.putExtra("saved_alert", alert);
                    startActivity(i);
                    needsRefresh = true;
                }
            });
            v.setLayoutParams(params);
            alertsContainer.addView(v);
        }
    }

    /**
     * Calls cancelAlarm once with each flag value, then stores the inactive status that the
     * rebuilt row shows.
     */
    private void disableAlert(AlertRecord alert) {
        AppUtils.cancelAlarm(this, alert, false);
        AppUtils.cancelAlarm(this, alert, true);
        alertDatabase.updateAlertStatus(false, alert);
        Toast.makeText(getApplicationContext(), "Alert disabled", Toast.LENGTH_SHORT).show();
    }


    private void showInfoDialog() {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setTitle("Alerts Info");
        alertBuilder.setMessage(getString(R.string.alerts_info));
        alertBuilder.create().show();
    }

    /**
     * The count comes from the last refresh, so at most three alerts can be created from this
     * screen.
     */
    public void addAlert() {
        int alertsCount = alerts.size();
        if(alertsCount<3){
            needsRefresh = true;
            startActivity(new Intent(this, CreateAlertActivity.class));
        }else{
            String toastText = "Can add up to 3 alerts only.";
            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_alert:
                addAlert();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        toolbar =   findViewById(R.id.toolbar);
        toolbar.setTitle("Train Alerts");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alertsContainer = findViewById(R.id.layout_alerts);
        alertDatabase = AlertDatabase.getInstance(this);
        inflater = LayoutInflater.from(this);
        findViewById(R.id.btn_add_alert).setOnClickListener(this);
        // The info dialog appears only on the first launch, using a flag kept by AppUtils.
        if (!AppUtils.wasAlertsLaunched(AlertActivity.this)) {
            showInfoDialog();
            AppUtils.markAlertsLaunched(AlertActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.toolbar_menu, menu);
        // The shared toolbar menu keeps this item hidden unless a screen shows it, as this one
        // does.
        menu.findItem(R.id.btn_alerts_history).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.btn_alerts_history:
                Intent intent = new Intent(getApplicationContext(), AlertsHistoryActivity.class);
                intent.putExtra("is_from_inside", true);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs both as the lifecycle callback and as a direct refresh call from the handlers. All rows
     * are removed first so nothing is listed twice, and an empty list shows the no-alert layout
     * instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            alerts = alertDatabase.getTrainAlerts();
            alertsContainer.removeAllViews();
            if (alerts.size() > 0) {
                findViewById(R.id.no_alert_layout).setVisibility(View.GONE);
                populateAlerts();
            } else {
                findViewById(R.id.no_alert_layout).setVisibility(View.VISIBLE);
            }
            needsRefresh = false;
        }
    }


}
