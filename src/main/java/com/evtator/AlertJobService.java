/*
 * Runs once for each tick of the tracking alarm. onHandleWork reads the alert's route, train and
 * station. With a network connection, it loads the stored stop order and checks the live feed;
 * without one, it posts a no-network notice at most once an hour. Arrival, crossing, an empty
 * route, a missing train, more than an hour of tracking, or any failure sends a final
 * notification, calls stopAlarm and, for one-shot alerts, deletes the alert. The fields describe
 * the current work item and are overwritten on each call.
 */
package com.evtator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertJobService extends JobIntentService {

    AlertDatabase alertDatabase;
    String route, trainNo, station;
    /**
     * Ordered stops for the train. The crossing check builds StationTime values with only the
     * station name set, so the lookups depend on how StationTime compares.
     */
    List<StationTime> stationStops = new ArrayList<>();
    /**
     * The same id names the channel created in notifyUser and is set on the builder on Android O
     * and later.
     */
    String channelId = "my_channel_01";
    int reqCode;
    long alarmStartTime;
    boolean isRepeat;

    /**
     * Used below Honeycomb. If the reflective call fails, the notification is still returned,
     * without its title, text or tap action.
     */
    private Notification buildLegacyNotification(PendingIntent contentIntent, String alertMsg) {
        Notification notification = new Notification(getAppIconId(), "",
                System.currentTimeMillis());
        try {
            // setLatestEventInfo is only reachable by reflection on newer SDKs
            Method m = notification.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
            m.invoke(notification, this, "MMTS Train Alert", alertMsg, contentIntent);
        } catch (Exception e) {
            //silent
        }
        return notification;
    }


    /**
     * Picks a notification builder by SDK level and posts under reqCode, so each new notice for
     * the same alert replaces the previous one. Only when canStore is true is the text also
     * written to alert history; the no-network notice passes false.
     */
    private void notifyUser(String alertText, boolean canStore) {
        Intent notificationIntent = new Intent(getApplicationContext(), AlertsHistoryActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(AlertJobService.this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = buildBigTextNotification(contentIntent, alertText);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            n = buildNotification(contentIntent, alertText);
        } else {
            n = buildLegacyNotification(contentIntent, alertText);
        }
        if (n != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = getString(R.string.channel_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId,
                        channelName, importance);
                nm.createNotificationChannel(mChannel);
            }
            nm.notify(reqCode, n);
        }
        if (canStore) {
            alertDatabase.insertAlertHistory(alertText, System.currentTimeMillis());
        }
    }


    /**
     * Repeating alerts are kept unless permanent is true. The record is matched by route, train
     * number and station only.
     */
    private void deleteTrackedAlert(boolean permanent) {
        if (!isRepeat || permanent) {
            AlertRecord alertForDeletion = new AlertRecord();
            alertForDeletion.route = route;
            alertForDeletion.trainNo = trainNo;
            alertForDeletion.station = station;
            alertDatabase.deleteTrainAlert(alertForDeletion);
        }
    }

    private boolean isStatusOutdated() {
        long lastNotTime = alertDatabase.getLastNetNotTime(route, trainNo, station);
        // 3600000 ms is one hour. A stored 0 means no notice has been sent yet, which counts as
        // outdated.
        return lastNotTime == 0 || System.currentTimeMillis() - lastNotTime > 3600000;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Notification buildNotification(PendingIntent contentIntent, String alertText) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setTicker(alertText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("MMTS Train Alert")
                .setContentText(alertText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent);
        Notification notification = builder.getNotification();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Any exception while fetching or parsing ends tracking with the "Problem while tracking"
     * notification. The alarm is cancelled and a one-shot alert deleted. An arrival or crossing
     * also ends tracking, so no other notice follows it.
     */
    private void checkTrainStatus() {
        try {
            JsonFetcher jsonFetcher = new JsonFetcher();
            JsonFetcher.HttpResponse response = jsonFetcher.requestWithRetry(AppUtils.mmtsLiveUrl, 0);
            if (response != null && response.body != null) {
                // The feed is a JSON object keyed by route, with each value an array of trains
                // carrying "Trainno" and "Station".
                JSONArray routeTrains = new JSONObject(response.body).optJSONArray(route);
                // A missing or empty array means no trains are running on the route, so tracking ends.
                if (routeTrains == null || routeTrains.length() == 0) {
                    String notificationText = "Train number " + trainNo + " travelling from " + AppUtils.getRouteLabel(route, false) + " has finished journey for the day";
                    notifyUser(notificationText, true);
                    stopAlarm();
                    deleteTrackedAlert(false);
                    return;
                }
                boolean foundTrain = false;
                for (int i = 0; i < routeTrains.length(); i++) {
                    JSONObject jsonObject = routeTrains.getJSONObject(i);
                    String trackedTrainNumber = jsonObject.getString("Trainno");
                    String currentStation = jsonObject.getString("Station");
                    // Rewrites the feed's spelling of this station to the spelling compared
                    // against the stored station.
                    if (currentStation.equals("Hafizpet")) {
                        currentStation = "Hafeezpet";
                    }
                    if (trackedTrainNumber.equals(trainNo)) {
                        AlertUpdate alertUpdate;
                        String alertText;
                        foundTrain = true;
                        if (currentStation.equals(station)) {
                            Log.i("Alert Service", "Train Arrived at Station");
                            alertText = "Train number " + trackedTrainNumber + " travelling from " +
                                    AppUtils.getRouteLabel(route, false) + " has arrived at " + station + ".";
                            notifyUser(alertText, true);
                            stopAlarm();
                            deleteTrackedAlert(false);
                            return;
                        } else if (stationStops.size() > 0 && stationStops.indexOf(new StationTime(null, currentStation, null)) > stationStops.indexOf(new StationTime(null, station, null))) {
                            alertText = "Train number " + trackedTrainNumber + " travelling from " +
                                    AppUtils.getRouteLabel(route, false) + " has crossed " + station + ".";
                            notifyUser(alertText, true);
                            stopAlarm();
                            deleteTrackedAlert(false);
                            return;
                        } else {
                            // The first sighting at a station stores the time. If a later tick
                            // still finds the train there 600000 ms (ten minutes) or more after
                            // that, one delay notice goes out, e.g. first seen at 9:00 and
                            // reported at 9:10 as "10 mins", and markDelayAlerted stops it
                            // repeating.
                            alertUpdate = alertDatabase.getAlertUpdate(route, trainNo, station, currentStation);
                            if (alertUpdate == null) {
                                Log.i("Alert Update", "Inserting update for" + currentStation);
                                alertDatabase.insertAlertUpdate(route, trainNo, station, currentStation, System.currentTimeMillis());
                            } else if (!alertUpdate.delayAlerted && alertUpdate.lastStation.equals(currentStation) && System.currentTimeMillis() - alertUpdate.time >= 600000) {
                                Log.i("Alert Update", "Standing at " + currentStation + " since " + ((System.currentTimeMillis() - alertUpdate.time) / 60000) + " mins.");
                                alertText = "Train number " + trackedTrainNumber + " travelling from " +
                                        AppUtils.getRouteLabel(route, false) + " is stopped at " + currentStation + " since " + ((System.currentTimeMillis() - alertUpdate.time) / 60000) + " mins.";
                                notifyUser(alertText, true);
                                alertDatabase.markDelayAlerted(route, trainNo, station, currentStation);
                            }
                        }
                    }
                }
                // Runs after the scan. A train absent from the route's list means its journey is
                // over. Otherwise tracking ends with the late notice after an hour. An
                // alarm_start_time of 0 makes the elapsed time huge, so that case ends on the
                // first tick.
                if (!foundTrain || (System.currentTimeMillis() - alarmStartTime > 3600000)) {
                    String text = "Problem while tracking train " + trainNo + " travelling from " + AppUtils.getRouteLabel(route, false) + ", it may be running very late.";
                    if (!foundTrain) {
                        text = "Train number " + trainNo + " travelling from " + AppUtils.getRouteLabel(route, false) + " has finished journey for the day";
                    }
                    notifyUser(text, true);
                    stopAlarm();
                    deleteTrackedAlert(false);
                }
            } else {
                String networkStatusText = "Problem while tracking train " + trainNo + " travelling from " + AppUtils.getRouteLabel(route, false) + ".";
                notifyUser(networkStatusText, true);
                stopAlarm();
                deleteTrackedAlert(false);
            }
        } catch (Exception he) {
            he.printStackTrace();
            notifyUser("Problem while tracking train " + trainNo + " travelling from " + AppUtils.getRouteLabel(route, false) + ".", true);
            stopAlarm();
            deleteTrackedAlert(false);
        }
    }

    private int getAppIconId() {
        PackageManager pm = getPackageManager();
        ApplicationInfo app = null;
        try {
            app = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //silent
        }
        int icon = -1;
        if (app != null) {
            icon = app.icon;
        }
        // Uses the system default app icon when the package lookup fails.
        return icon == -1 ? android.R.drawable.sym_def_app_icon : icon;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildBigTextNotification(PendingIntent contentIntent, String title) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("MMTS Train Alert")
                .setContentText(title)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(title));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    /**
     * Records today as the last alert date, which makes AlertActivity show the alert as not due
     * for the rest of the day, and clears the stored position updates. It then rebuilds the
     * running-alarm intent with the same action, target and request code, so the PendingIntent
     * matches the one the receiver registered and the cancel stops it.
     */
    private void stopAlarm() {
        alertDatabase.updateLastAlertDate(System.currentTimeMillis(), route, trainNo, station);
        alertDatabase.deleteAlertUpdate(route, trainNo, station);
        Intent alarmIntent = new Intent(this, AlertAlarmReceiver.class);
        alarmIntent.setAction("alert.running.action");
        alarmIntent.putExtra("route", route);
        alarmIntent.putExtra("train_no", trainNo);
        alarmIntent.putExtra("station", station);
        alarmIntent.putExtra("req_code", reqCode);
        alarmIntent.putExtra("is_repeat", isRepeat);
        alarmIntent.putExtra("alarm_start_time",alarmStartTime);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, reqCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(alarmPendingIntent);
        Log.i("Alert Service", "Alarm Cancelled");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Alert Job Service", "Service OnCreate");
        alertDatabase = AlertDatabase.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Alert Job Service", "Service onDestroy");
    }

    /**
     * Work without a route, train or station stops the alarm and deletes the alert even if it
     * repeats.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.i("Alert Job Service", "Service onHandleWork");
        final Bundle bundle = intent.getExtras();
        route = bundle.getString("route");
        trainNo = bundle.getString("train_no");
        station = bundle.getString("station");
        reqCode = bundle.getInt("req_code");
        isRepeat = intent.getBooleanExtra("is_repeat",false);
        alarmStartTime = intent.getLongExtra("alarm_start_time",0);
        if (!TextUtils.isEmpty(route) && !TextUtils.isEmpty(trainNo) && !TextUtils.isEmpty(station)) {
            Log.i("MMTS App", "***Alert Service Running***");
            if (AppUtils.isNetworkConnected(this)) {
                // The stops are loaded before the check because the crossing test needs them.
                stationStops = alertDatabase.getTrainStops(trainNo);
                checkTrainStatus();
            } else {
                if (isStatusOutdated()) {
                    String networkStatusText = getString(R.string.network_error_notification);
                    notifyUser(networkStatusText,false);
                    alertDatabase.updateLastNetNotTime(System.currentTimeMillis(),route,trainNo,station);
                }
            }
        }else{
            stopAlarm();
            deleteTrackedAlert(true);
        }
    }

}
