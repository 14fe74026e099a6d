/*
 * Runs one check of a single tracked train each time an alarm intent arrives, on the IntentService
 * worker thread. onHandleIntent copies the route, train, station, request code, repeat flag and
 * alarm start time from the intent into fields that the other methods read. It then either polls
 * the live feed through checkTrainStatus or, when offline, posts a network notice at most once an
 * hour. A poll can leave things unchanged, or post and store a delay notice. It can also end
 * tracking, which notifies the user, cancels the repeating alarm through cancelAlarm and drops the
 * alert record through deleteAlertRecord.
 */
package com.evtator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertService extends IntentService {

	/**
	 * Set from the extras at the start of each onHandleIntent call. The helpers read these fields
	 * instead of taking parameters, so they are valid only after that point.
	 */
	String route;
	String trainNumber;
	String stationName;
	int requestCode;
	boolean isRepeat;
	long alarmStartTime;
	/**
	 * Ordered stops of the tracked train, reloaded from the store before each online poll. When it
	 * is empty, the crossed-station check is skipped.
	 */
	List<StationTime> stops = new ArrayList<StationTime>();

	/**
	 * Obtained in onCreate, so it is ready before any intent is handled.
	 */
	AlertDatabase store;

	public AlertService() {
		super("AlertService");
	}

	/**
	 * Stamps the last alert time, clears the per-station progress rows and then cancels the alarm.
	 * The PendingIntent must match the scheduled one in receiver, action and request code, because
	 * AlarmManager.cancel compares those and not the extras; a different action or code here would
	 * leave the alarm running.
	 */
	private void cancelAlarm() {
		store.updateLastAlertDate(System.currentTimeMillis(), route,
				trainNumber, stationName);
		store.deleteAlertUpdate(route, trainNumber, stationName);
		Intent myIntent = new Intent(AlertService.this,
				AlertAlarmReceiver.class);
		myIntent.setAction("alert.running.action");
		myIntent.putExtra("route", route);
		myIntent.putExtra("train_no", trainNumber);
		myIntent.putExtra("station", stationName);
		myIntent.putExtra("req_code", requestCode);
		myIntent.putExtra("is_repeat", isRepeat);
		myIntent.putExtra("alarm_start_time", alarmStartTime);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				AlertService.this, requestCode, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		Log.i("Alert Service", "Alarm Cancelled");
	}

	/**
	 * For a repeating alert called with false, the record is kept.
	 */
	private void deleteAlertRecord(boolean isExpired) {
		if (!isRepeat || isExpired) {
			AlertRecord trip = new AlertRecord();
			trip.route = route;
			trip.trainNo = trainNumber;
			trip.station = stationName;
			store.deleteTrainAlert(trip);
		}
	}

	/**
	 * One poll of the live feed. Every path that ends tracking calls cancelAlarm and then
	 * deleteAlertRecord(false), so repeating alerts keep their record for the next run.
	 */
	private void checkTrainStatus() {

		try {
			JsonFetcher fetcher = new JsonFetcher();
			JsonFetcher.HttpResponse response = fetcher.requestWithRetry(
					AppUtils.mmtsLiveUrl, 0);
			// A missing response or body counts as a failed poll and ends tracking.
			if (response == null || response.body == null) {
				String message = "Problem while tracking train " + trainNumber
						+ " travelling from " + AppUtils.getRouteLabel(route, false)
						+ ".";
				showAlert(message, true);
				cancelAlarm();
				deleteAlertRecord(false);
				return;
			}
			JSONObject jsonObj = new JSONObject(response.body);
			// The feed is a JSON object keyed by route. An absent or empty array for this route
			// means no trains are listed on it.
			JSONArray jsonArr = jsonObj.optJSONArray(route);
			if (jsonArr == null || jsonArr.length() == 0) {
				String message = "Train number " + trainNumber
						+ " travelling from " + AppUtils.getRouteLabel(route, false)
						+ " has finished journey for the day";
				showAlert(message, true);
				cancelAlarm();
				deleteAlertRecord(false);
				return;
			}			
			String response_trainNo = null;
			String response_station = null;
			boolean found_train = false;
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject = jsonArr.getJSONObject(i);
				response_trainNo = jsonObject.getString("Trainno");
				response_station = jsonObject.getString("Station");
				// The feed's spelling is rewritten to the one stationName uses before any
				// comparison; otherwise arrival at that station would never match.
				if (response_station.equals("Hafizpet")) {
					response_station = "Hafeezpet";
				}
				if (response_trainNo.equals(trainNumber)) {
					if (response_station.equals(stationName)) {
						Log.i("Alert Service", "Train Arrived at Station");
						String message = "Train number " + response_trainNo
								+ " travelling from " + AppUtils.getRouteLabel(route, false)
								+ " has arrived at " + stationName + ".";
						showAlert(message, true);
						cancelAlarm();	
						deleteAlertRecord(false);	
						return;
					}					
					else if (stops.size() > 0
							&& stops.indexOf(new StationTime(null, response_station, null)) > stops
									.indexOf(new StationTime(null, stationName, null))) {						
						// Reached when the reported station sits later in stops than the watched
						// one. indexOf gives -1 for an unlisted station, so an unlisted reported
						// station never counts as crossed.
						showAlert("Train number " + response_trainNo
								+ " travelling from " + AppUtils.getRouteLabel(route, false)
								+ " has crossed " + stationName + ".", true);
						cancelAlarm();
						deleteAlertRecord(false);
						return;
					} else {
						// The train has not reached the station yet. The first sighting at a
						// reported station stores the current time, and later polls measure
						// against it.
						AlertUpdate alertUpdate = store.getAlertUpdate(route,
								trainNumber, stationName, response_station);
						if (alertUpdate == null) {
							Log.i("Alert Update", "Inserting update for"
									+ response_station);
							store.insertAlertUpdate(route, trainNumber,
									stationName, response_station,
									System.currentTimeMillis());
						} else if (!alertUpdate.delayAlerted	&& alertUpdate.lastStation.equals(response_station)
								&& (System.currentTimeMillis() - alertUpdate.time) >= 600000L) {								
							// Fires once per reported station, only after at least 600000 ms (10
							// minutes) there with no delay notice sent yet. Example: a row stored
							// at time T and polled at T plus 12 minutes gives 720000 ms, so the
							// message says 12 mins; markDelayAlerted then stops repeats.
							Log.i("Alert Update",
									"Standing at "
											+ response_station
											+ " since "
											+ ((System.currentTimeMillis() - alertUpdate.time)/60000L) + " mins.");
							String message = "Train number " + response_trainNo
									+ " travelling from " + AppUtils.getRouteLabel(route, false)
									+ " is stopped at "
									+ response_station
									+ " since "
									+ ((System.currentTimeMillis() - alertUpdate.time)/60000L)
									+ " mins.";
							showAlert(message, true);
							store.markDelayAlerted(route, trainNumber,
									stationName, response_station);
						}
					}
					// Set for every matching entry, so if one train appears several times the
					// branches above run once per entry until arrival or crossing ends tracking.
					found_train = true;
				}
			}
			// Tracking stops if no entry matched the train or if more than 3600000 ms (one hour)
			// have passed since alarmStartTime. When alarm_start_time is absent, alarmStartTime is
			// 0, so the hour test is true on the first poll that finds the train.
			if (!found_train
					|| (System.currentTimeMillis() - alarmStartTime) > 3600000L) {
				String message = "";
				if (!found_train)
					message = "Train number " + trainNumber
							+ " travelling from " + AppUtils.getRouteLabel(route, false)
							+ " has finished journey for the day";
				else {
					message = "Problem while tracking train " + trainNumber
							+ " travelling from " + AppUtils.getRouteLabel(route, false)
							+ ", it may be running very late.";
				}
				showAlert(message, true);
				cancelAlarm();
				deleteAlertRecord(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showAlert("Problem while tracking train " + trainNumber
					+ " travelling from " + AppUtils.getRouteLabel(route, false)
					+ ".", true);
			cancelAlarm();
			deleteAlertRecord(false);
		}
	}

	/**
	 * Tapping the notice opens the alert history. The notification id is requestCode, so a newer
	 * notice for the same alert replaces the previous one. With saveToHistory false no history row
	 * is written, as for the network notice.
	 */
	private void showAlert(String content, boolean saveToHistory) {
		Notification notification = null;
		Intent notificationIntent = new Intent(getApplicationContext(),
				AlertsHistoryActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = buildJellyBeanNotification(contentIntent, content);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			notification = buildHoneycombNotification(contentIntent, content);
		else
			notification = buildLegacyNotification(contentIntent, content);
		if (notification != null) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(requestCode, notification);
		}
		if (saveToHistory)
			store.insertAlertHistory(content, System.currentTimeMillis());
	}

	/**
	 * BigTextStyle lets long messages expand instead of being cut to one line. Auto-cancel removes
	 * the notice when it is tapped.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification buildJellyBeanNotification(PendingIntent contentIntent,
			String content) {

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.status_bar_notification_icon)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("MMTS Train Alert")
				.setContentText(content)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new Notification.BigTextStyle().bigText(content))
				.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Same content without the expanded style. getNotification is used because build is not
	 * available on these API levels.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Notification buildHoneycombNotification(PendingIntent contentIntent,
			String content) {
		Notification.Builder builder = new Notification.Builder(this);
		Notification notification = builder
				.setSmallIcon(R.drawable.status_bar_notification_icon)
				.setTicker(content)
				.setWhen(System.currentTimeMillis())
				.setContentTitle("MMTS Train Alert")
				.setContentText(content).setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(contentIntent).getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * setLatestEventInfo is called by reflection. Any exception there is ignored, and the
	 * notification is returned with only its icon and time set.
	 */
	private Notification buildLegacyNotification(PendingIntent contentIntent,
			String content) {
		Notification notification = new Notification(getAppIcon(),
				"", System.currentTimeMillis());
		try {
			Method method = notification.getClass().getMethod(
					"setLatestEventInfo", new Class[] { Context.class,
							CharSequence.class, CharSequence.class,
							PendingIntent.class });
			method.invoke(notification, this, "MMTS Train Alert", content,
					contentIntent);
		} catch (Exception e) {
		}
		return notification;
	}

	/**
	 * Falls back to the system default app icon when the package lookup fails.
	 */
	private int getAppIcon() {
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = getPackageManager().getApplicationInfo(
					getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		final int iconId = (applicationInfo != null) ? applicationInfo.icon
				: -1;
		return (iconId != -1) ? iconId : android.R.drawable.sym_def_app_icon;
	}

	/**
	 * True when no network notice was recorded (0) or the last one is over an hour old. This
	 * limits offline notices to one per hour per alert.
	 */
	private boolean shouldUpdate() {
		long lastNetNotTime = store.getLastNetNotTime(route, trainNumber,
				stationName);
		if (lastNetNotTime == 0)
			return true;
		else if ((System.currentTimeMillis() - lastNetNotTime) > 3600000L) {
			return true;
		} else
			return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Alert Service", "Service OnCreate");
		store = AlertDatabase.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		route = bundle.getString("route");
		trainNumber = bundle.getString("train_no");
		stationName = bundle.getString("station");
		requestCode = bundle.getInt("req_code");
		isRepeat = intent.getBooleanExtra("is_repeat", false);
		alarmStartTime = intent.getLongExtra("alarm_start_time", 0);
		// If route, train or station is missing or empty the alert cannot be tracked. The alarm is
		// then cancelled and the record removed, even for a repeating alert.
		if (!TextUtils.isEmpty(route) && !TextUtils.isEmpty(trainNumber)
				&& !TextUtils.isEmpty(stationName)) {
			Log.i("MMTS App", "***Alert Service Running***");
			// stops is refreshed only when online, just before the poll that uses it.
			if (AppUtils.isNetworkConnected(this)) {
				stops = store.getTrainStops(trainNumber);
				checkTrainStatus();
			} else {
				if (shouldUpdate()) {
					showAlert(getString(R.string.network_error_notification),
							false);
					store.updateLastNetNotTime(System.currentTimeMillis(), route,
							trainNumber, stationName);
				}
			}
		} else {
			cancelAlarm();
			deleteAlertRecord(true);
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Alert Service", "OnDestroy");
	}
}
