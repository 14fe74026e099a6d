/*
 * Restores train-alert alarms after the device boots. onReceive acts only on BOOT_COMPLETED: it
 * keeps the context and the AlertDatabase instance in fields, then rescheduleAlerts walks every
 * stored alert. Repeating alerts and those created today get their broadcast to AlertAlarmReceiver
 * posted again; the rest are removed from the database along with their update records. The fields
 * must be set before rescheduleAlerts runs, which onReceive does.
 */
package com.evtator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class BootCompleteListener extends BroadcastReceiver
{
    AlertDatabase alertDb;
    Context context;

    /**
     * Posts alarms again after a reboot, since AlarmManager alarms do not survive a restart.
     * Repeating and due-today alerts are scheduled again; every other alert is deleted together
     * with its update record.
     */
    private void rescheduleAlerts() {
        int req_code;
        Intent alarmIntent;
        AlarmManager alarmManager;
        Calendar calendar;

        ArrayList<AlertRecord> alerts = alertDb.getTrainAlerts();

        // Each alert is handled inside its own try, so an alert that throws is skipped and the
        // loop goes on to the rest.
        for(int i=0; i<alerts.size(); i++) {
            try {
                AlertRecord train = alerts.get(i);

                if (train.isRepeat || isDueToday(train)) {
                    // The request code comes from the train number and departure time. Each pair
                    // gets its own PendingIntent slot, and FLAG_UPDATE_CURRENT refreshes the
                    // extras of an existing one instead of adding another.
                    req_code = AppUtils.parseTimeKey(train.trainNo, train.departureTime);

                    alarmIntent = new Intent(context, AlertAlarmReceiver.class);
                    alarmIntent.setAction("alert.schedule.action");
                    alarmIntent.putExtra("route", train.route);
                    alarmIntent.putExtra("train_no", train.trainNo);
                    alarmIntent.putExtra("station", train.station);
                    alarmIntent.putExtra("req_code", req_code);
                    alarmIntent.putExtra("is_repeat", train.isRepeat);
                    // Days are sent only for repeating alerts; one-shot alerts get an empty
                    // string.
                    alarmIntent.putExtra("alert_days", train.isRepeat ? train.days : "");
                    alarmIntent.putExtra("runs_on_weekend", train.runsOnWeekend);


                    // Inactive alerts that reach this branch are kept in the database but get no
                    // alarm.
                    if (train.isActive) {
                        // Post alarm
                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        calendar = Calendar.getInstance(TimeZone.getDefault());
                        // departureTime must be "HH:mm". The date stays today, and seconds and
                        // milliseconds keep the current time's values. A malformed time throws and
                        // is caught below.
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(train.departureTime.split(":")[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(train.departureTime.split(":")[1]));

                        // Fires ten minutes early: for a departure of 08:15, the alarm is set for
                        // 08:05 today.
                        long alarmTime = calendar.getTimeInMillis() - (10 * 60 * 1000);

                        // Repeating alerts fire every day; the others fire once.
                        if (train.isRepeat) {
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY,
                                    PendingIntent.getBroadcast(context, req_code, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime,
                                    PendingIntent.getBroadcast(context, req_code, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                    }
                } else {
                    alertDb.deleteTrainAlert(train);
                    alertDb.deleteAlertUpdate(train.route, train.trainNo, train.station);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the alert was created on today's calendar day in the default time zone. Comparing
     * YEAR as well as DAY_OF_YEAR stops day 40 of one year from matching day 40 of another.
     */
    private boolean isDueToday(AlertRecord futureTrip) {
        Calendar tripDate = Calendar.getInstance(TimeZone.getDefault());
        tripDate.setTimeInMillis(futureTrip.createdTime);

        int tripDay = tripDate.get(Calendar.DAY_OF_YEAR);
        int tripYear = tripDate.get(Calendar.YEAR);

        Calendar todayDate = Calendar.getInstance(TimeZone.getDefault());
        int todayDay = todayDate.get(Calendar.DAY_OF_YEAR);
        int todayYear = todayDate.get(Calendar.YEAR);

        return todayDay == tripDay && todayYear == tripYear;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.i("Boot Receiver", "Boot Received");

            this.context = context;
            alertDb = AlertDatabase.getInstance(context);
            rescheduleAlerts();
        }
    }
}
