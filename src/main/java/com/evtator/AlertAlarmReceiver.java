/*
 * Receives the alarms behind an alert. The "alert.schedule.action" broadcast from AlertActivity
 * checks the Sunday and day-list rules, then starts a one-minute repeating "alert.running.action"
 * alarm. Each running broadcast enqueues work on AlertJobService, which cancels that alarm when
 * tracking ends. The fields are filled at the start of every onReceive and read by
 * startRunningAlarm.
 */
package com.evtator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class AlertAlarmReceiver extends BroadcastReceiver {

    String route, trainNo, station;
    int reqCode;
    Context context;
    boolean isRepeat;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        route = intent.getStringExtra("route");
        trainNo = intent.getStringExtra("train_no");
        station = intent.getStringExtra("station");
        // Falls back to 1 when the extra is missing.
        reqCode = intent.getIntExtra("req_code", 1);
        isRepeat = intent.getBooleanExtra("is_repeat", false);
        Log.i("Alert Receiver", "Route: " + route + " Train: " + trainNo + " Station: " + station);
        if (intent.getAction().equals("alert.schedule.action")) {
            String alertDays = intent.getStringExtra("alert_days");
            boolean runsOnWeekend = intent.getBooleanExtra("runs_on_weekend", false);
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            Log.i("Alert Days", "" + alertDays);
            // On Sunday nothing starts unless the train runs on weekends. Repeating alerts fire
            // every day, so days not in alert_days are dropped here.
            if (runsOnWeekend || cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                if (isRepeat && !alertDays.contains("" + cal.get(Calendar.DAY_OF_WEEK))) {
                    return;
                } else {
                    startRunningAlarm();
                }
            }
        } else if (intent.getAction().equals("alert.running.action")) {
            if(TextUtils.isEmpty(route)||TextUtils.isEmpty(trainNo)||TextUtils.isEmpty(station)){
                return;
            }
            Intent intentService = new Intent(context, AlertJobService.class);
            intentService.putExtra("route", route);
            intentService.putExtra("train_no", trainNo);
            intentService.putExtra("station", station);
            intentService.putExtra("req_code", reqCode);
            intentService.putExtra("is_repeat",isRepeat);
            intentService.putExtra("alarm_start_time", intent.getLongExtra("alarm_start_time", 0));
            // Every alert is enqueued under job id 1.
            JobIntentService.enqueueWork(context, AlertJobService.class, 1, intentService);
        }
    }

    /**
     * Starts tracking now and repeats every 60000 ms (one minute). alarm_start_time is fixed here,
     * and the service uses it to end tracking after an hour.
     */
    private void startRunningAlarm() {
        Intent alarmIntent = new Intent(context, AlertAlarmReceiver.class);
        alarmIntent.setAction("alert.running.action");
        alarmIntent.putExtra("route", route);
        alarmIntent.putExtra("train_no", trainNo);
        alarmIntent.putExtra("station", station);
        alarmIntent.putExtra("req_code",reqCode+1);
        alarmIntent.putExtra("is_repeat",isRepeat);
        alarmIntent.putExtra("alarm_start_time",System.currentTimeMillis());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // reqCode + 1 keeps this PendingIntent apart from the daily schedule alarm. The service's
        // stopAlarm receives this same code and uses it to cancel.
        PendingIntent serviceIntent = PendingIntent.getBroadcast(context, reqCode+1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                60000, serviceIntent);
    }
}
