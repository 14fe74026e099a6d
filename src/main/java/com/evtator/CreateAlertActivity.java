/*
 * Lets the user pick a route, one of its trains and one of that train's stops, then schedules an
 * AlarmManager broadcast to AlertAlarmReceiver ten minutes before the stop's arrival time and
 * stores the alert in AlertDatabase. Choosing a route loads its trains into the train spinner,
 * from the database when the stored list is recent, otherwise over the network; choosing a train
 * loads its stops the same way into the station spinner. Saving checks the three selections, then
 * scheduleAlert either sets the alarm at once or, when today's arrival has passed, asks the
 * live-position feed whether the train has yet to reach the stop. In edit mode the saved alert
 * fills in the form, and its alarms and records are removed before the new ones are written.
 */
package com.evtator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlertActivity extends BaseActivity implements View.OnClickListener {

	Toolbar toolbar;

	/**
	 * The train and station spinners start with only their prompt row and stay disabled until data
	 * for the current route or train arrive.
	 */
	Spinner routeSpinner, trainSpinner, stationSpinner;
	CheckBox repeatCheckBox;
	LinearLayout daysLayout;
	TextView weekendInfo;

	AppUtils appUtils = new AppUtils();
	/**
	 * stationsUrl starts as the service address plus "/stations" and is replaced by the
	 * trains-between address in GetTrains, which loadTrainsFromDb reuses when it has to fetch.
	 */
	String stationsUrl = "", serviceUrl;
	/**
	 * Trains for the current route; train spinner position p maps to trains.get(p - 1), because
	 * position 0 is the prompt row.
	 */
	List<TrainInfo> trains;
	/**
	 * Stops of the selected train in list order; station spinner position p maps to index p - 1,
	 * and CheckTrainTask compares positions in this list to tell whether a stop is already behind
	 * the train.
	 */
	List<StationTime> stationTimes = new ArrayList<StationTime>();

	/**
	 * fromCode and toCode stay 0 until a route is chosen, and GetTrains does nothing while either
	 * is 0.
	 */
	int fromCode, toCode;
	/**
	 * route is the key read from the live feed and stored with the alert; trainNo is the selected
	 * train's trainName, which loadStations parses as an integer.
	 */
	String route, trainNo, trainUrl;
	/**
	 * runsOnWeekend is true only when the train's "runsonweekend" value equals "y", ignoring case.
	 */
	boolean isEdit, runsOnWeekend;
	/**
	 * Day keys run from "1" for Sunday to "7" for Saturday, the same numbering as
	 * Calendar.DAY_OF_WEEK.
	 */
	ArrayList<String> selectedDays = new ArrayList<String>();

	/**
	 * One dialog is shared by the train load, the station load and the save, so each step only
	 * changes its message before showing it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Set only in edit mode, from the starting intent.
	 */
	AlertRecord savedAlert;
	AlertDatabase database;

	/**
	 * Position 0 is the prompt row; positions 1 to 6 set both end codes and the route key, e.g.
	 * position 3 gives fromCode 143, toCode 150 and route "HL", then the old stops are cleared and
	 * trains for the new route are loaded.
	 */
	AdapterView.OnItemSelectedListener routeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int routeNum, long id) {
			// Station codes of the route's two ends
			switch (routeNum) {
			case 1: fromCode = 136; toCode = 150; route = "FL"; break;
			case 2: fromCode = 150; toCode = 136; route = "LF"; break;
			case 3: fromCode = 143; toCode = 150; route = "HL"; break;
			case 4: fromCode = 150; toCode = 143; route = "LH"; break;
			case 5: fromCode = 136; toCode = 143; route = "FH"; break;
			case 6: fromCode = 143; toCode = 136; route = "HF"; break;
			}
			if (routeNum > 0) {
				resetStationSpinner();
				GetTrains();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	AdapterView.OnItemSelectedListener trainSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			// pos 1 is the first train, so loadStations gets trains index 0.
			if (pos > 0) {
				resetStationSpinner();
				loadStations(pos - 1);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Showing makes the day row visible before slide_down starts so the animation is seen; hiding
	 * leaves it visible until slide_up ends, when hideDaysListener sets GONE.
	 */
	CompoundButton.OnCheckedChangeListener repeatCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			Animation animation;
			if (isChecked) {
				animation = AnimationUtils.loadAnimation(CreateAlertActivity.this, R.anim.slide_down);
				daysLayout.setVisibility(View.VISIBLE);
			} else {
				animation = AnimationUtils.loadAnimation(CreateAlertActivity.this, R.anim.slide_up);
				animation.setAnimationListener(hideDaysListener);
			}
			daysLayout.startAnimation(animation);
		}
	};

	/**
	 * Removing the row only at the end of slide_up keeps it from vanishing before the animation
	 * plays.
	 */
	Animation.AnimationListener hideDaysListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			daysLayout.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	};

	/**
	 * The save button runs saveAlert; each day view toggles its key in the Sunday-to-Saturday
	 * numbering that buildDays and setDays also use.
	 */
	@Override
	public void onClick(View view) {
		String day;
		switch (view.getId()) {
		case R.id.btn_save_alert:
			saveAlert(); break;
		case R.id.tv_sunday: day = "1"; toggleDay(view, day); break;
		case R.id.tv_monday: day = "2"; toggleDay(view, day); break;
		case R.id.tv_tuesday: day = "3"; toggleDay(view, day); break;
		case R.id.tv_wednesday: day = "4"; toggleDay(view, day); break;
		case R.id.tv_thursday: day = "5"; toggleDay(view, day); break;
		case R.id.tv_friday: day = "6"; toggleDay(view, day); break;
		case R.id.tv_saturday: day = "7"; toggleDay(view, day); break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_alert);

		// Later lines in this method read savedAlert.days and savedAlert.route whenever isEdit is
		// true, so an edit intent has to carry "saved_alert".
		isEdit = getIntent().getBooleanExtra("is_edit", false);
		if (isEdit) {
			savedAlert = (AlertRecord) getIntent().getSerializableExtra("saved_alert");
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(isEdit? "Edit Alert" : "Add an Alert");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		routeSpinner = (Spinner) findViewById(R.id.spinner_routes);
		trainSpinner = (Spinner) findViewById(R.id.spinner_trains);
		stationSpinner = (Spinner) findViewById(R.id.spinner_alert_stn);
		repeatCheckBox = (CheckBox) findViewById(R.id.cb_repeat);
		daysLayout = (LinearLayout) findViewById(R.id.days_layout);
		weekendInfo = (TextView) findViewById(R.id.tv_weekends_info);

		database = AlertDatabase.getInstance(this);

		// Each route string is split on "-": the text before the first dash is the shown label and
		// the text after it the value, so "A-B" becomes label "A", value "B"; an entry without a
		// dash throws here.
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		for (String item : getResources().getStringArray(R.array.routes)) {
			SpinnerItem spinnerItem = new SpinnerItem();
			spinnerItem.label = item.split("-")[0];
			spinnerItem.value = item.split("-")[1];
			items.add(spinnerItem);
		}

		SpinnerAdapter2 routeAdapter = new SpinnerAdapter2(
				R.layout.spinner_row_nothing_selected, R.layout.alert_spinner_row_1, this, "Select a route", items);
		routeSpinner.setAdapter(routeAdapter);

		resetTrainSpinner();
		resetStationSpinner();

		routeSpinner.setOnItemSelectedListener(routeSelectedListener);
		trainSpinner.setOnItemSelectedListener(trainSelectedListener);
		repeatCheckBox.setOnCheckedChangeListener(repeatCheckedListener);

		// The decoded service address is cached so later screens and loadStations can read it from
		// CachedValue.
		serviceUrl = AppUtils.CachedValue.getCachedValue();
		if (serviceUrl == null) {
			serviceUrl = AppUtils.decodeBase64(getResources().getString(R.string.mmtsService));
			AppUtils.CachedValue.setCachedValue(serviceUrl);
		}
		stationsUrl = serviceUrl + "/stations";

		// Not cancelable, so the form can't be used while a load or save is still running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		if (isEdit) {
			// A saved one-off alert has empty days, so all seven days are preselected and repeat
			// stays off; a saved repeat alert restores its days and checks repeat, which through
			// repeatCheckedListener shows the day row.
			if (TextUtils.isEmpty(savedAlert.days)) {
				setDays("1,2,3,4,5,6,7");
			} else {
				setDays(savedAlert.days);
				repeatCheckBox.setChecked(true);
			}
			// Selecting the saved route fires routeSelectedListener and loads trains; because
			// isEdit is set, populateTrains then selects the saved train, which loads stops, and
			// populateStations selects the saved stop, so the form fills itself in that chain.
			routeSpinner.setSelection(AppUtils.routeCodeToNumber(savedAlert.route));
		} else {
			// New alerts start with every day selected and repeat unchecked.
			setDays("1,2,3,4,5,6,7");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item exists only in edit mode; returning true still shows the menu, empty for
		// a new alert.
		if (isEdit) {
			getMenuInflater().inflate(R.menu.toolbar_menu, menu);
			menu.findItem(R.id.btn_delete).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.btn_delete:
			confirmDelete(); return true;
		default:
			// Items other than delete, such as the home-as-up button enabled in onCreate, go to
			// the base handling.
			return super.onOptionsItemSelected(menuItem);
		}
	}

	// Uses the live train positions to decide whether the train has already passed the station today
	private class CheckTrainTask extends AsyncTask<Void, Void, String> {

		/**
		 * alertTime is already ten minutes before today's arrival at the stop, and arrivalTime is
		 * that stop's "HH:mm" string.
		 */
		long alertTime;
		String arrivalTime;

		CheckTrainTask(long alertTime, String arrivalTime) {
			this.alertTime = alertTime;
			this.arrivalTime = arrivalTime;
		}

		protected String doInBackground(Void... no_data) {
			JsonFetcher fetcher = new JsonFetcher();
			// Runs off the UI thread; onPostExecute receives the body text, or null when the
			// request failed or had no body.
			JsonFetcher.HttpResponse result = fetcher.requestWithRetry(AppUtils.mmtsLiveUrl, 0);
			if (result != null && result.body != null) {
				return result.body;
			}
			return null;
		}

		/**
		 * A missing or empty array for the route means no train on it is running now: a one-off
		 * alert is refused, while a repeat alert starts one day later. Otherwise the entry for the
		 * selected train decides between today and a later day.
		 */
		protected void onPostExecute(String jsonText) {
			super.onPostExecute(jsonText);
			try {
				// A null body from a failed request throws here and lands in the catch, which
				// dismisses the dialog and tells the user that no alert was saved.
				JSONObject jsonObject = new JSONObject(jsonText);
				JSONArray jsonArray = jsonObject.optJSONArray(route);
				if (jsonArray == null || jsonArray.length() == 0) {
					progressDialog.dismiss();
					if (!repeatCheckBox.isChecked()) {
						Toast.makeText(getApplicationContext(), "Train has already passed the selected station", Toast.LENGTH_SHORT).show();
					} else {
						addAlarm(alertTime + AlarmManager.INTERVAL_DAY, arrivalTime, false);
					}
				} else {
					boolean isInList = false;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject trainStatus = jsonArray.getJSONObject(i);
						String trainName = trainStatus.getString("Trainno");
						String currStation = trainStatus.getString("Station");
						// The feed's spelling "Hafizpet" is changed to "Hafeezpet" so it can match
						// the station names held in stationTimes.
						if (currStation.equals("Hafizpet")) {
							currStation = "Hafeezpet";
						}
						int pos = trainSpinner.getSelectedItemPosition() - 1;
						if (trainName.equals(trains.get(pos).trainName)) {
							// The probe carries only the station name; when indexOf finds no match
							// it returns -1, which is below any selected index and so counts as
							// not yet reached.
							int index = stationTimes.indexOf(new StationTime(null, currStation, null));
							pos = stationSpinner.getSelectedItemPosition() - 1;
							int selectedStnIndex = stationTimes.indexOf(stationTimes.get(pos));
							// E.g. stops A, B, C, D with C selected (index 2): a train at B (index
							// 1) has not reached C, so the alarm is set for today, where alertTime
							// is already past and AlarmManager delivers it right away; a train at
							// C or D has passed it.
							if (index < selectedStnIndex) {
								addAlarm(alertTime, arrivalTime, true);
							} else {
								if (repeatCheckBox.isChecked()) {
									addAlarm(alertTime + AlarmManager.INTERVAL_DAY, arrivalTime, false);
								} else {
									Toast.makeText(getApplicationContext(), "Train has already passed the selected station", Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();
								}
							}
							isInList = true;
						}
					}
					// The selected train missing from a non-empty route list is treated as done
					// for the day.
					if (!isInList) {
						if (repeatCheckBox.isChecked()) {
							addAlarm(alertTime + AlarmManager.INTERVAL_DAY, arrivalTime, false);
						} else {
							Toast.makeText(getApplicationContext(), "Train has finished journey for the day", Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Alert could not be added, please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The request code from parseTimeKey(trainNo, arrivalTime) names the PendingIntent; with
	 * FLAG_UPDATE_CURRENT a matching existing PendingIntent has its extras replaced. The intent
	 * extras carry everything the receiver needs, and the activity closes once the alarm is set.
	 */
	private void addAlarm(long alertTime, String arrivalTime, boolean isToday) {
		int reqCode = AppUtils.parseTimeKey(trainNo, arrivalTime);

		int pos = stationSpinner.getSelectedItemPosition();
		// Position minus one skips the prompt row; saveAlert has already made sure a stop is
		// selected.
		String stationName = stationTimes.get(pos - 1).stationName;
		boolean isRepeat = repeatCheckBox.isChecked();
		String days = "";

		Intent alertReceiverIntent = new Intent(this, AlertAlarmReceiver.class);
		alertReceiverIntent.setAction("alert.schedule.action");
		alertReceiverIntent.putExtra("route", route);
		alertReceiverIntent.putExtra("train_no", trainNo);
		alertReceiverIntent.putExtra("station", stationName);
		alertReceiverIntent.putExtra("req_code", reqCode);
		alertReceiverIntent.putExtra("is_repeat", isRepeat);

		// Only repeat alerts carry a day list; one-off alerts send and store an empty string.
		if (isRepeat) {
			days = buildDays();
			alertReceiverIntent.putExtra("alert_days", days);
		} else {
			alertReceiverIntent.putExtra("alert_days", "");
		}
		alertReceiverIntent.putExtra("runs_on_weekend", runsOnWeekend);

		// In edit mode both alarm variants of the old alert are cancelled and its records removed
		// before the new record is inserted, so the old alert does not fire alongside the new one.
		if (isEdit) {
			AppUtils.cancelAlarm(getApplicationContext(), savedAlert, false);
			AppUtils.cancelAlarm(getApplicationContext(), savedAlert, true);
			database.deleteTrainAlert(savedAlert);
			database.deleteAlertUpdate(savedAlert.route, savedAlert.trainNo, savedAlert.station);
		}

		saveAlertRecord(stationName, arrivalTime, isRepeat, days);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// isToday false means the callers already moved alertTime to a later day; later repeats
		// follow every INTERVAL_DAY.
		if (isRepeat) {
			if (isToday) {
				am.setRepeating(AlarmManager.RTC_WAKEUP, alertTime, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, reqCode, alertReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP, alertTime, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, reqCode, alertReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				// Passes the current time to updateLastAlertDate for this route, train and stop.
				database.updateLastAlertDate(System.currentTimeMillis(), route, trainNo, stationName);
			}
		} else {
			// A one-off alert fires once at alertTime.
			am.set(AlarmManager.RTC_WAKEUP, alertTime, PendingIntent.getBroadcast(this, reqCode, alertReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		progressDialog.dismiss();
		Toast.makeText(this, "Alert got added successfully", Toast.LENGTH_LONG).show();
		Log.i("Alert Receiver", "Alarm Added");
		finish();
	}

	/**
	 * Yes cancels both alarm variants, deletes the alert and its update record, and closes the
	 * screen; No only closes the dialog.
	 */
	private void confirmDelete() {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppUtils.cancelAlarm(getApplicationContext(), savedAlert, false);
				AppUtils.cancelAlarm(getApplicationContext(), savedAlert, true);
				database.deleteTrainAlert(savedAlert);
				database.deleteAlertUpdate(savedAlert.route, savedAlert.trainNo, savedAlert.station);
				Toast.makeText(getApplicationContext(), "Alert deleted", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialogBuilder.setMessage("Delete this alert?");
		alertDialogBuilder.create().show();
	}

	private void toggleDay(View view, String day) {
		// A day view's selected state mirrors whether its key is in selectedDays.
		if (view.isSelected()) {
			view.setSelected(false);
			selectedDays.remove(day);
		} else {
			view.setSelected(true);
			selectedDays.add(day);
		}
		// Deselecting the last day turns repeat off, which hides the row, and reselects all seven
		// days, so the row never shows with no day chosen.
		if (selectedDays.size() == 0) {
			repeatCheckBox.setChecked(false);
			setDays("1,2,3,4,5,6,7");
		}
	}

	/**
	 * Each key is tested with contains, so "2,3,4,5,6" selects Monday to Friday; days not named
	 * are left as they are, and keys are appended to selectedDays.
	 */
	private void setDays(String days) {
		if (days.contains("1")) {
			findViewById(R.id.tv_sunday).setSelected(true);
			selectedDays.add("1");
		}
		if (days.contains("2")) {
			findViewById(R.id.tv_monday).setSelected(true);
			selectedDays.add("2");
		}
		if (days.contains("3")) {
			findViewById(R.id.tv_tuesday).setSelected(true);
			selectedDays.add("3");
		}
		if (days.contains("4")) {
			findViewById(R.id.tv_wednesday).setSelected(true);
			selectedDays.add("4");
		}
		if (days.contains("5")) {
			findViewById(R.id.tv_thursday).setSelected(true);
			selectedDays.add("5");
		}
		if (days.contains("6")) {
			findViewById(R.id.tv_friday).setSelected(true);
			selectedDays.add("6");
		}
		if (days.contains("7")) {
			findViewById(R.id.tv_saturday).setSelected(true);
			selectedDays.add("7");
		}
	}

	/**
	 * The stop's arrival time is stored in departureTime; the record starts active with the
	 * current time as its creation time.
	 */
	private void saveAlertRecord(String stationName, String arrivalTime, boolean isRepeat, String days) {
		AlertRecord alert = new AlertRecord();
		alert.route = route;
		alert.trainNo = trainNo;
		alert.station = stationName;
		alert.departureTime = arrivalTime;
		alert.createdTime = System.currentTimeMillis();
		alert.isRepeat = isRepeat;
		alert.days = days;
		alert.isActive = true;
		alert.runsOnWeekend = runsOnWeekend;

		database.insertTrainAlert(alert);
	}

	private void saveAlert() {
		// Network is checked first because scheduling may query the live feed.
		if (!AppUtils.isNetworkConnected(getApplicationContext())) {
			AppUtils.showNetworkAlert(this);
			return;
		}

		// Checks run in order route, train, station, and position 0 of each spinner is its prompt
		// row.
		if (routeSpinner.getSelectedItemPosition() < 1) {
			Toast.makeText(getApplicationContext(), "Select a route first", Toast.LENGTH_SHORT).show();
		} else if (trainSpinner.getSelectedItemPosition() < 1) {
			Toast.makeText(getApplicationContext(), "Select a train first", Toast.LENGTH_SHORT).show();
		} else if (stationSpinner.getSelectedItemPosition() < 1) {
			Toast.makeText(getApplicationContext(), "Select a station first", Toast.LENGTH_SHORT).show();
		} else {
			// For a one-off alert on a train that doesn't run on weekends, only Sunday is refused;
			// repeat alerts skip this check.
			if (!runsOnWeekend && !repeatCheckBox.isChecked()) {
				final Calendar c = Calendar.getInstance(TimeZone.getDefault());
				int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek == Calendar.SUNDAY) {
					Toast.makeText(getApplicationContext(), "Selected train doesn't run on weekend", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			progressDialog.setMessage("Saving Alert...");
			progressDialog.show();
			scheduleAlert();
		}
	}

	private void resetTrainSpinner() {
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		SpinnerItem item = new SpinnerItem();
		item.label = "Select a train";
		items.add(item);

		SpinnerAdapter2 spinnerAdapter = new SpinnerAdapter2(R.layout.spinner_row_nothing_selected, R.layout.alert_spinner_row_2, this, "Select a train", items);
		trainSpinner.setAdapter(spinnerAdapter);

		trainSpinner.setEnabled(false);
	}

	/**
	 * Called on each new route or train, so a stop from the earlier selection can't remain
	 * selected.
	 */
	private void resetStationSpinner() {
		ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
		SpinnerItem item = new SpinnerItem();
		item.label = "Select a station";
		items.add(item);

		SpinnerAdapter2 spinnerAdapter = new SpinnerAdapter2(R.layout.spinner_row_nothing_selected, R.layout.alert_spinner_row_2, this, "Select a station", items);
		stationSpinner.setAdapter(spinnerAdapter);

		stationSpinner.setEnabled(false);
	}

	public void GetTrains() {
		if (!AppUtils.isNetworkConnected(this)) {
			Home.showNoNetworkDialog(this);
			return;
		}
		try {
			// E.g. fromCode 136 and toCode 150 give serviceUrl +
			// "/trainsbetween/136/150/0000/2359", covering the whole day.
			if (fromCode != 0 && toCode != 0) {
				stationsUrl = serviceUrl + "/trainsbetween/" + fromCode + "/" + toCode + "/0000/2359";
				String date = database.getLastUpdatedDate("" + fromCode, "" + toCode, "0000", "2359");
				progressDialog.setMessage("Loading Trains...");
				// A stored list dated as recent by isDateRecent is used without a request; with no
				// stored date the trains must come from the network.
				if (date != null) {
					progressDialog.show();
					if (AppUtils.isDateRecent(date) || !AppUtils.isNetworkConnected(this)) {
						loadTrainsFromDb();
						return;
					}
				} else {
					if (!AppUtils.isNetworkConnected(this)) {
						Home.showNoNetworkDialog(this);
						return;
					}
					progressDialog.show();
				}
				fetchTrains(stationsUrl);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Falls back to fetching when no date or no stored trains are found, so the spinner is not
	 * left empty when the network is up.
	 */
	private void loadTrainsFromDb() {
		try {
			String date = database.getLastUpdatedDate("" + fromCode, "" + toCode, "0000", "2359");
			boolean isLatest = date != null;

			if (isLatest) {
				trains = database.getTrainInfosByDate(date);
			}
			if (isLatest && trains != null && trains.size() > 0) {
				populateTrains();
			} else {
				if (!AppUtils.isNetworkConnected(this)) {
					AppUtils.showNetworkAlert(this);
					return;
				}
				fetchTrains(stationsUrl);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		}
	}

	/**
	 * Each object needs all six keys: one missing a key is left out of trains, while the rest
	 * still load. An empty array leaves trains and the spinner as they were. A failed request
	 * closes the screen.
	 */
	private void fetchTrains(String url) {
		JsonFetcher fetcher = new JsonFetcher();
		fetcher.fetch(url, new JsonFetcher.FetchCallback() {
			@Override
			public void onSuccess(String json) {
				try {
					JSONArray jsonArray = new JSONArray(json);
					if (jsonArray != null && jsonArray.length() > 0) {
						trains = new ArrayList<TrainInfo>();
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject trainObject = null;
							try {
								trainObject = jsonArray.getJSONObject(i);
								arrayAdapter.add(trainObject.getString("trainname"));
								TrainInfo train = new TrainInfo();
								train.trainName = trainObject.getString("trainname");
								train.startStation = trainObject.getString("startstation");
								train.stopStation = trainObject.getString("stopstation");
								train.startTime = trainObject.getString("starttime");
								train.stopTime = trainObject.getString("stoptime");
								train.runsOnWeekend = trainObject.getString("runsonweekend");
								trains.add(train);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						populateTrains();
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(String message) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "Please check your network connection or try again later.", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * Each row shows the train name with its start and stop times, e.g. "06:10 - 07:25". In edit
	 * mode the saved train is selected at its index plus one for the prompt row, which fires
	 * trainSelectedListener and loads its stops.
	 */
	public void populateTrains() {
		try {
			if (trains == null) {
				return;
			}
			if (trains.size() == 0) {
				return;
			}
			ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
			for (int i = 0; i < trains.size(); i++) {
				TrainInfo train = trains.get(i);
				SpinnerItem item = new SpinnerItem();
				item.label = train.trainName;
				item.value = train.startTime + " - " + train.stopTime;
				items.add(item);
			}
			SpinnerAdapter2 spinnerAdapter = new SpinnerAdapter2(R.layout.spinner_row_nothing_selected, R.layout.alert_spinner_row_2, CreateAlertActivity.this, "Select a train", items);
			trainSpinner.setAdapter(spinnerAdapter);
			trainSpinner.setEnabled(true);
			progressDialog.dismiss();
			if (isEdit) {
				int index = AppUtils.indexOfTrain(trains, savedAlert.trainNo);
				trainSpinner.setSelection(index + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * pos indexes trains directly. trainNo must parse as an integer for the URL and the
	 * stored-stops lookup; if it does not, the exception is caught below and the station spinner
	 * stays disabled.
	 */
	private void loadStations(int pos) {
		if (!AppUtils.isNetworkConnected(this)) {
			Home.showNoNetworkDialog(this);
			return;
		}
		try {
			trainNo = trains.get(pos).trainName;
			String onWeekend = trains.get(pos).runsOnWeekend;
			runsOnWeekend = onWeekend != null && onWeekend.equalsIgnoreCase("y");
			// The weekend notice shows only for trains that don't run on weekends.
			weekendInfo.setVisibility(runsOnWeekend? View.GONE : View.VISIBLE);
			int trainNumber = Integer.parseInt(trainNo);
			// onCreate has already filled CachedValue, so the address here matches serviceUrl.
			trainUrl = AppUtils.CachedValue.getCachedValue() + "/trains/" + trainNumber;
			boolean dataExists = database.hasTrainStops("" + trainNumber);
			progressDialog.setMessage("Loading stations");
			if (dataExists) {
				progressDialog.show();
				// Stored stops are used when isCacheFresh reports true or there is no network.
				// Otherwise they are refetched, and dataExists lets an empty reply fall back to
				// them.
				if (AppUtils.isCacheFresh(getApplicationContext(), true) || !AppUtils.isNetworkConnected(getApplicationContext())) {
					loadStationsFromDb();
					return;
				}
			} else {
				if (!AppUtils.isNetworkConnected(getApplicationContext())) {
					AppUtils.showNetworkAlert(this);
					return;
				}
				progressDialog.show();
			}
			fetchStations(dataExists);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An empty stored list leads to fetchStations(false), so an empty reply then can't send
	 * control back here and loop.
	 */
	private void loadStationsFromDb() {
		try {
			stationTimes = database.getTrainStops(trainNo);
			if (stationTimes != null && stationTimes.size() > 0) {
				populateStations();
			} else {
				fetchStations(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		}
	}

	/**
	 * Each row shows the stop name with its arrival time; in edit mode the saved stop is selected
	 * at its index plus one for the prompt row.
	 */
	private void populateStations() {
		try {
			if (stationTimes == null) {
				return;
			}

			if (stationTimes.size() == 0) {
				return;
			}

			ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
			for (int i = 0; i < stationTimes.size(); i++) {
				SpinnerItem item = new SpinnerItem();
				item.label = stationTimes.get(i).stationName;
				item.value = stationTimes.get(i).arrivalTime;
				items.add(item);
			}

			SpinnerAdapter2 spinnerAdapter = new SpinnerAdapter2(R.layout.spinner_row_nothing_selected, R.layout.alert_spinner_row_2, CreateAlertActivity.this, "Select a station", items);
			stationSpinner.setAdapter(spinnerAdapter);
			stationSpinner.setEnabled(true);
			progressDialog.dismiss();
			if (isEdit) {
				int index = AppUtils.indexOfRouteStop(stationTimes, savedAlert.station);
				stationSpinner.setSelection(index + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each stop needs "trainname", "stationname" and "arrivaltime"; after each parsed stop the
	 * list is saved and the "traindetailsdate" time in the "MMTS_PostData" preferences is
	 * rewritten in "yyyy-MMM-dd HH:mm:ss" form. An empty reply falls back to stored stops when
	 * dataExists is true.
	 */
	private void fetchStations(boolean dataExists) {
		JsonFetcher fetcher = new JsonFetcher();
		fetcher.fetch(trainUrl, new JsonFetcher.FetchCallback() {
			@Override
			public void onSuccess(String json) {
				try {
					JSONArray jsonArray = new JSONArray(json);
					if (jsonArray != null && jsonArray.length() > 0) {
						stationTimes = new ArrayList<StationTime>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject trainObject = null;
							try {
								trainObject = jsonArray.getJSONObject(i);
								StationTime time = new StationTime();
								time.trainName = trainObject.getString("trainname");
								time.stationName = trainObject.getString("stationname");
								time.arrivalTime = trainObject.getString("arrivaltime");
								stationTimes.add(time);

								database.saveTrainStops(stationTimes);
								SharedPreferences sharedPreferences = getSharedPreferences("MMTS_PostData", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
								String date = dateFormat.format(Calendar.getInstance().getTime());
								editor.putString("traindetailsdate", date);
								editor.commit();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						populateStations();
					} else {
						if (dataExists) {
							loadStationsFromDb();
						} else if (!AppUtils.isNetworkConnected(CreateAlertActivity.this)) {
							AppUtils.showNetworkAlert(CreateAlertActivity.this);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Outside the try, so the dialog is dismissed on every success path, parse errors
				// included.
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(String message) {
				try {
					progressDialog.dismiss();
					// A failure closes the screen unless it is already closing.
					if (!isFinishing()) {
						Toast.makeText(getApplicationContext(), "Please check your network connection or try again later.", Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	private void scheduleAlert() {
		try {
			// The stop's arrival time, as "HH:mm", becomes the
			// record's time and, through parseTimeKey, the alarm's request code.
			String arrivalTime = stationTimes.get(stationSpinner.getSelectedItemPosition() - 1).arrivalTime;
			String[] parts = arrivalTime.split(":");
			// Only hour and minute are set; date, seconds and milliseconds keep their current
			// values.
			Calendar alertTimeCal = Calendar.getInstance(TimeZone.getDefault());
			alertTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
			alertTimeCal.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
			long diff = alertTimeCal.getTimeInMillis() - System.currentTimeMillis();
			long alertTime = alertTimeCal.getTimeInMillis() - 10*60*1000;
			// E.g. arrival "08:40": at 07:00 diff is positive and the alarm is set near 08:30; at
			// 08:50 diff is negative and the live feed decides whether the train has yet to reach
			// the stop.
			if (diff < 0) {
				new CheckTrainTask(alertTime, arrivalTime).execute();
			} else {
				addAlarm(alertTime, arrivalTime, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds an ascending comma list of the selected day keys: Monday, Wednesday and Saturday give
	 * "2,4,7"; without Saturday the trailing comma is cut, so Monday and Wednesday give "2,4"; no
	 * day gives "".
	 */
	private String buildDays() {
		String days = "";
		if (findViewById(R.id.tv_sunday).isSelected()) {
			days += "1,";
		}
		if (findViewById(R.id.tv_monday).isSelected()) {
			days += "2,";
		}
		if (findViewById(R.id.tv_tuesday).isSelected()) {
			days += "3,";
		}
		if (findViewById(R.id.tv_wednesday).isSelected()) {
			days += "4,";
		}
		if (findViewById(R.id.tv_thursday).isSelected()) {
			days += "5,";
		}
		if (findViewById(R.id.tv_friday).isSelected()) {
			days += "6,";
		}
		if (findViewById(R.id.tv_saturday).isSelected()) {
			return days + "7";
		}
		if (days.length() > 0) {
			days = days.substring(0, days.length() - 1);
		}
		return days;
	}
}
