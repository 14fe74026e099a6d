/*
 * Shows a train list in a spinner and, for the chosen train, its route as a table of stops with
 * arrival times. Data come either from a web service, whose base address is kept in
 * AppUtils.CachedValue, or from the AlertDatabase cache; whether a cached copy exists,
 * isCacheFresh and the network state decide which source is used. loadTrains fetches JSON and
 * passes it to populateTrainSpinner or parseRoute. LoadDataTask reads the cache in the background,
 * and SaveDataTask writes fetched data plus a save time. The refreshing and forceReload flags are
 * shared by all of these: the refresh menu sets both, and the finishing paths clear them.
 */
package com.evtator;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetails extends BaseActivity {
	ArrayAdapter<String> trainAdapter;
	/**
	 * Route address of the selected train, built as base address + "/trains/" + train id; onCreate
	 * may instead take it from the intent.
	 */
	String detailsUrl = "";
	TableLayout routeContainer;
	ProgressDialog progressDialog;
	/**
	 * Shared by parseRoute, showRoute, SaveDataTask and LoadDataTask; LoadDataTask replaces it on
	 * a background thread before onPostExecute has showRoute read it on the UI thread.
	 */
	List<StationTime> routeStops = new ArrayList<StationTime>();
	Spinner trainSpinner;
	TextView messageText;
	AppUtils networkUtils = new AppUtils();
	private Animation rotateAnimation;
	/**
	 * Set by the refresh menu so fetched data is saved even when the cache counts as fresh;
	 * cleared once a list or route has been shown, or when a refresh fails.
	 */
	boolean forceReload;
	/**
	 * True while a manual refresh runs; it blocks a second refresh and makes a failed fetch keep
	 * the screen instead of closing the activity.
	 */
	boolean refreshing;
	TableLayout routeTable;
	TableRow stopRow, headerRow, messageRow;
	TextView numberView, nameView, timeView;
	/**
	 * Train to preselect in the spinner and whose cached stops LoadDataTask reads; set from the
	 * intent or from the spinner choice.
	 */
	String selectedTrainId = null;
	/**
	 * Spinner position of selectedTrainId; position 0 is the "--Select Train--" prompt.
	 */
	int selectedIndex = 0;
	/**
	 * Numeric train ids parsed from the list, each kept in the trainName field of a StationTime.
	 */
	List<StationTime> trainNumbers = new ArrayList<StationTime>();
	boolean trainsLoaded = false;
	Toolbar toolbar;

	/**
	 * 
	 * Fetch a JSON array from the given url and show it either as a train route
	 * or as the train list
	 */
	private void loadTrains(String pUrl, final boolean pRoute, final boolean isSaved) {
		// isSaved tells whether a cached copy exists, which decides what an empty reply means;
		// both callbacks run once the asynchronous fetch ends.
		JsonFetcher fetcher = new JsonFetcher();
		fetcher.fetch(pUrl, new JsonFetcher.FetchCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = new JSONArray(response);
					// An empty response without a cached copy is parsed too, and shows as no results.
					if (result != null && (result.length() > 0 || !isSaved)) {
						if (pRoute) {
							parseRoute(result);
						} else {
							populateTrainSpinner(result);
						}
					} else {
						// Empty response with a cached copy: read the cache ("1" for a route, "0"
						// for the train list). The refresh has ended.
						refreshing = false;
						if (pRoute) {
							new LoadDataTask().execute("1");
						} else {
							new LoadDataTask().execute("0");
						}
					}
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that cannot be parsed gets the same handling as a network failure,
					// with the raw response passed as the error text.
					onFailure(response);
				}
			}

			@Override
			public void onFailure(String error) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// A failed manual refresh keeps the current screen and just clears the flags.
					// A failed first load of the list has nothing to show, so the activity closes;
					// a failed route load keeps the list on screen.
					if (refreshing) {
						refreshing = false;
						forceReload = false;
					} else {
						if (!isFinishing()) {
							Toast.makeText(getApplicationContext(),
									 "Please check your network connection or try again later.",
									Toast.LENGTH_SHORT).show();
							if (!pRoute)
								finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Draws routeStops as table rows, then saves them if the route cache is stale or a refresh
	 * forced it. With no stops it shows "Results Not Found" and clears the old stop rows. Both
	 * paths clear forceReload and refreshing and dismiss the dialog.
	 */
	public void showRoute() {
		if (routeStops.size() > 0) {
			headerRow.setVisibility(View.VISIBLE);
			messageRow.setVisibility(View.GONE);
			// Each stop adds two children, its row and a one-pixel grey divider; for example,
			// three stops add six children after the header and message rows.
			for (int i = 0; i < routeStops.size(); i = i + 1) {
				// The shown row number counts from 1, while the view id is the 0-based index.
				String rowID = String.valueOf(i + 1);
				stopRow = new TableRow(this);
				stopRow.setPadding(10, 10, 0, 10);
				stopRow.setId(i);
				stopRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				numberView = new TextView(this);
				numberView.setTextColor(Color.parseColor("#020203"));
				numberView.setText(rowID);
				numberView.setPadding(10, 0, 0, 0);
				stopRow.addView(numberView);

				nameView = new TextView(this);
				nameView.setTextColor(Color.parseColor("#07AD33"));
				nameView.setText(routeStops.get(i).stationName);
				nameView.setPadding(10, 0, 0, 0);
				stopRow.addView(nameView);

				timeView = new TextView(this);
				timeView.setTextColor(Color.parseColor("#D9075B"));
				timeView.setText(routeStops.get(i).arrivalTime);
				timeView.setPadding(10, 0, 0, 0);
				stopRow.addView(timeView);

				routeTable.addView(stopRow);
				View v2 = new View(this);
				v2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
				v2.setBackgroundColor(Color.parseColor("#808080"));
				routeTable.addView(v2);
			}
			// isCacheFresh with true is the check this class uses for routes; with false it checks
			// the train list.
			if (!AppUtils.isCacheFresh(getApplicationContext(), true) || forceReload) {
				new SaveDataTask().execute(new String[] { "1" });
			}
		} else {
			headerRow.setVisibility(View.GONE);
			messageRow.setVisibility(View.VISIBLE);
			messageText.setText("Results Not Found");
			int count = routeContainer.getChildCount();
			// Children 0 and 1 are the header and message rows, which stay; everything after them
			// is stop rows and dividers. With 8 children, 6 are removed starting at index 2.
			if (count > 2) {
				routeContainer.removeViews(2, (count - 2));
			}
		}
		try {
			forceReload = false;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (refreshing) {
				refreshing = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Parse the train route and show it
	 * 
	 * @param pJsonArray
	 */
	public void parseRoute(JSONArray pJsonArray) {
		try {
			// A new list on each call; an entry missing one of the three keys is skipped by the
			// inner catch, and the other entries are still kept.
			routeStops = new ArrayList<StationTime>();
			for (int i = 0; i < pJsonArray.length(); i++) {
				try {
					JSONObject routeJson = pJsonArray.getJSONObject(i);
					StationTime station = new StationTime();
					station.trainName = routeJson.getString("trainname");// trainname
					station.stationName = (routeJson.getString("stationname"));// stationname
					station.arrivalTime = (routeJson.getString("arrivaltime"));// arrivaltime
					routeStops.add(station);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// show the route
			routeTable = (TableLayout) findViewById(R.id.trainroute);
			showRoute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Fill the train spinner with the numeric train numbers of the list
	 * 
	 * @param pResultJsonArray
	 */
	public void populateTrainSpinner(JSONArray pResultJsonArray) {
		try {
			// Creating adapter for spinner
			trainAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			trainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			trainNumbers = new ArrayList<StationTime>();
			trainAdapter.clear();
			trainAdapter.add("--Select Train--");
			for (int i = 0; i < pResultJsonArray.length(); i++) {
				try {
					JSONObject trainNumJson = pResultJsonArray.getJSONObject(i);
					String trainId = trainNumJson.getString("trainid");

					try {
						// Only ids that parse as an int are listed. "12345" is kept, while "ABC1",
						// or an id too large for an int, is skipped in both the spinner and
						// trainNumbers.
						Integer.parseInt(trainId);
						trainAdapter.add(trainNumJson.getString("trainid"));
						StationTime trainItem = new StationTime();
						trainItem.trainName = trainNumJson.getString("trainid");
						trainNumbers.add(trainItem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			trainsLoaded = true;
			trainSpinner.setAdapter(trainAdapter);
			// Preselects the train from the intent; setSelection can fire onItemSelected, which
			// then loads that train's route.
			if (selectedTrainId != null) {
				selectedIndex = trainAdapter.getPosition(selectedTrainId);
				trainSpinner.setSelection(selectedIndex, true);
			}
			// With a train preselected, the dialog stays up for the route load, and showRoute
			// dismisses it there.
			if (selectedIndex == 0) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			try {
				// The list is saved when its cache is stale or a refresh forced it; forceReload is
				// cleared either way, even if the save could not be started.
				if (!AppUtils.isCacheFresh(getApplicationContext(), false) || forceReload) {
					new SaveDataTask().execute(new String[] { "0" });
				}
				forceReload = false;
			} catch (Exception ex2) {
				ex2.printStackTrace();
				forceReload = false;
			}
			if (refreshing) {
				refreshing = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (refreshing) {
				refreshing = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.traindetails);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			toolbar.setTitle("Train Schedule");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setupInviteButton();
			Bundle bundle = getIntent().getExtras();
			headerRow = (TableRow) findViewById(R.id.tableHeader);
			messageText = (TextView) findViewById(R.id.Txtmessage);
			messageRow = (TableRow) findViewById(R.id.tblmessage);
			routeContainer = (TableLayout) findViewById(R.id.trainroute);
			rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			trainSpinner = (Spinner) findViewById(R.id.trainnumber);
			// Without a "detailsurl" extra, no train is preselected and detailsUrl keeps its empty
			// value until a train is picked.
			if (bundle.getString("detailsurl") != null) {
				detailsUrl = bundle.getString("detailsurl");
				selectedTrainId = bundle.getString("trainid");
			}

			// The base address is decoded from a string resource only when CachedValue is empty,
			// and every service URL below is built from it.
			if (AppUtils.CachedValue.getCachedValue() == null) {
				AppUtils.CachedValue.setCachedValue(AppUtils.decodeBase64(getResources().getString(R.string.mmtsService)));
			}

			boolean isSaved = false;
			String url = null;
			// With a cached list: read the cache when isCacheFresh is true or there is no network;
			// otherwise fetch, with the cache as fallback.
			isSaved = AlertDatabase.getInstance(getApplicationContext()).hasTrainNumbers();
			if (isSaved) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setMessage("Loading Trains... ");
				progressDialog.show();

				if (AppUtils.isCacheFresh(getApplicationContext(), false) || !AppUtils.isNetworkConnected(this)) {
					new LoadDataTask().execute("0");
				} else {
					url = AppUtils.CachedValue.getCachedValue() + "/trainslist";
					this.loadTrains(url, false, isSaved);
				}
			} else {
				// With no cached list and no network nothing can be shown, so the alert appears
				// and the return skips attaching the spinner listener.
				if (!AppUtils.isNetworkConnected(this)) {
					AppUtils.showNetworkAlert(this);
					return;
				} else {
					progressDialog = new ProgressDialog(this);
					progressDialog.setCancelable(true);
					progressDialog.setMessage("Loading Trains... ");
					progressDialog.show();
					url = AppUtils.CachedValue.getCachedValue() + "/trainslist";
					this.loadTrains(url, false, isSaved);
				}
			}

			trainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// Position 0 is the prompt; the else branch below hides the header and clears
					// stop rows.
					if (position != 0) {
						String item = parentView.getItemAtPosition(position).toString();
						if (item.toString() == "--Select Train--") {
							headerRow.setVisibility(View.GONE);
							messageRow.setVisibility(View.VISIBLE);
							int count = routeContainer.getChildCount();
							if (count > 2) {
								routeContainer.removeViews(2, (count - 2));
							}
						} else {
							Boolean isNumber = false;
							Integer trainNumber = null;
							try {
								// Only numeric items load a route. The parsed number is turned
								// back into text for the id and the URL, so "12345" gives base +
								// "/trains/12345".
								trainNumber = Integer.parseInt(item.toString());
								isNumber = true;
							} catch (Exception ex) {
							}
							if (isNumber) {
								selectedTrainId = trainNumber + "";
								detailsUrl = AppUtils.CachedValue.getCachedValue() + "/trains/" + selectedTrainId;
								routeTable = (TableLayout) findViewById(R.id.trainroute);
								int childCount = routeTable.getChildCount();
								// Removes every child after the header and the message row before
								// the new route is drawn.
								routeTable.removeViews(2, childCount - 2);
								try {
									// Stops follow the same rule as the list: cached stops are
									// read when fresh or when offline, otherwise they are fetched
									// with the cache as fallback. Without cached stops, a fetch
									// needs the network.
									boolean isSaved = AlertDatabase.getInstance(getApplicationContext()).hasTrainStops(
											item.toString());
									if (isSaved) {
										if (AppUtils.isCacheFresh(getApplicationContext(), true) || !AppUtils.isNetworkConnected(TrainDetails.this)) {
											new LoadDataTask().execute("1");
										} else {
											loadTrains(detailsUrl, true, isSaved);
										}
									} else {
										if (!AppUtils.isNetworkConnected(TrainDetails.this)) {
											AppUtils.showNetworkAlert(TrainDetails.this);
										} else {
											loadTrains(detailsUrl, true, isSaved);
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					} else {
						headerRow.setVisibility(View.GONE);
						messageRow.setVisibility(View.VISIBLE);
						int count = routeContainer.getChildCount();
						if (count > 2) {
							routeContainer.removeViews(2, (count - 2));
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					return;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes routeStops (argument "1") or trainNumbers (argument "0") to AlertDatabase off the UI
	 * thread, reading the field as it is when the task runs. It then stores the save time under a
	 * per-type key in the "MMTS_PostData" preferences.
	 */
	class SaveDataTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				AlertDatabase alertDb = AlertDatabase.getInstance(getApplicationContext());
				// A non-numeric argument throws here and is caught below, so nothing is saved and
				// no time is stored.
				int requestType = Integer.parseInt(params[0]);
				if (requestType == 1) {
					alertDb.saveTrainStops(routeStops);
				} else {
					alertDb.saveTrainNumbers(trainNumbers);
				}
				try {
					SharedPreferences mPrefs = getSharedPreferences("MMTS_PostData", MODE_PRIVATE);
					SharedPreferences.Editor mEditor = mPrefs.edit();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
					Calendar cal = Calendar.getInstance();
					if (requestType == 1) {
						mEditor.putString("traindetailsdate", sdf.format(cal.getTime()));
					} else {
						mEditor.putString("tarinnumbersdate", sdf.format(cal.getTime()));
					}
					mEditor.commit();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_menu, menu);
		menu.findItem(R.id.btn_refresh).setVisible(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_refresh:
			// Ignored while a refresh is running, so repeated taps do not start overlapping
			// fetches.
			if (!refreshing) {
				if (AppUtils.isNetworkConnected(getApplicationContext())) {
					refreshing = true;
					// forceReload makes the next successful list load save to the cache whatever
					// isCacheFresh returns.
					forceReload = true;
					String url = AppUtils.CachedValue.getCachedValue() + "/trainslist";
					boolean isSaved = AlertDatabase.getInstance(getApplicationContext()).hasTrainNumbers();
					// Reuses the dialog made in onCreate; if none was made, the refresh runs
					// without one.
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.setMessage("Loading Trains... ");
						progressDialog.show();
					}
					// Only the train list is fetched again.
					this.loadTrains(url, false, isSaved);
				} else {
					Home.showNoNetworkDialog(TrainDetails.this);
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reads the list (argument "0") or the selected train's stops (argument "1") from
	 * AlertDatabase in the background, then shows them on the UI thread. An empty read falls back
	 * to a fetch with isSaved false, so an empty reply then shows as no results.
	 */
	class LoadDataTask extends AsyncTask<String, Void, String> {
		/**
		 * Records which kind was read, because onPostExecute gets only a null result.
		 */
		boolean fromRoute;

		protected String doInBackground(String... params) {
			try {
				AlertDatabase alertDb = AlertDatabase.getInstance(getApplicationContext());
				int requestType = Integer.parseInt(params[0]);
				if (requestType == 1) {
					routeStops = alertDb.getTrainStops(selectedTrainId);
					fromRoute = true;
				} else {
					fromRoute = false;
					trainNumbers = alertDb.getTrainNumbers();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (fromRoute) {
				if (routeStops != null && routeStops.size() > 0) {
					showRoute();
				} else {
					detailsUrl = AppUtils.CachedValue.getCachedValue() + "/trains/" + selectedTrainId;
					loadTrains(detailsUrl, true, false);
				}
			} else {
				if (trainNumbers != null && trainNumbers.size() > 0) {
					try {
						// Creating adapter for spinner
						trainAdapter = new ArrayAdapter<String>(TrainDetails.this,
								android.R.layout.simple_spinner_item);
						trainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						trainAdapter.add("--Select Train--");
						for (int i = 0; i < trainNumbers.size(); i++) {
							trainAdapter.add(trainNumbers.get(i).stationName);
						}
						Spinner trainSpinner = (Spinner) findViewById(R.id.trainnumber);
						trainSpinner.setAdapter(trainAdapter);
						if (selectedTrainId != null) {
							selectedIndex = trainAdapter.getPosition(selectedTrainId);
							TrainDetails.this.trainSpinner.setSelection(selectedIndex);
						}
						// Dismissed here only when no train is preselected; otherwise the route
						// load started by setSelection handles the dialog.
						if (selectedIndex == 0 || selectedTrainId == null) {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// An empty or failed read of the list leads to a fetch when online, and to the
					// network alert otherwise.
					if (!AppUtils.isNetworkConnected(TrainDetails.this)) {
						AppUtils.showNetworkAlert(TrainDetails.this);
					} else {
						loadTrains(AppUtils.CachedValue.getCachedValue() + "/trainslist", false, false);
					}
				}
			}
		}
	}
}
