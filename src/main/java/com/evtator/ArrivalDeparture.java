/*
 * Shows a live arrival and departure board for one of three stations. Two radio groups pick the
 * station and the arrival, departure or both filter, and any change calls buildQueryUrl, which
 * builds the URL and hands it to fetchBoard. A successful response goes through parseTrains into
 * trains, and showTrains redraws the table; failures clear the table and show a toast. The loading
 * flag and progressDialog are shared across these steps, so a refresh is not started twice and the
 * dialog is closed when a request ends.
 */
package com.evtator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalDeparture extends BaseActivity {

	/**
	 * True while a toolbar refresh is in flight. It is cleared by showTrains, by onFailure or by
	 * an empty response.
	 */
	boolean loading;
	/**
	 * Rebuilt by parseTrains on each successful response.
	 */
	List<TrainInfo> trains = new ArrayList<TrainInfo>();
	String requestUrl = null;
	AppUtils utils = new AppUtils();
	ProgressDialog progressDialog;

	RadioButton secunderabadButton, hyderabadButton, kachegudaButton,
			arrivalButton, departureButton, bothButton;

	/**
	 * Looked up in parseTrains and onFailure rather than onCreate, so it is null until the first
	 * response.
	 */
	TableLayout routeTable;
	/**
	 * Reused for each row built by showTrains.
	 */
	TableRow rowView;
	TextView stationView;
	TextView trainView;
	Toolbar toolbar;

	private Animation rotateAnimation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.arrivaldeparture);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Arrival/Departure");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		
		rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate);
		rotateAnimation.setRepeatCount(Animation.INFINITE);

		secunderabadButton = (RadioButton) findViewById(R.id.Secunderabad);
		hyderabadButton = (RadioButton) findViewById(R.id.Hyderabad);
		kachegudaButton = (RadioButton) findViewById(R.id.Kacheguda);
		arrivalButton = (RadioButton) findViewById(R.id.Arrival);
		departureButton = (RadioButton) findViewById(R.id.Departure);
		bothButton = (RadioButton) findViewById(R.id.Both);

		RadioGroup rg = (RadioGroup) findViewById(R.id.radiogroup);
		RadioGroup rg1 = (RadioGroup) findViewById(R.id.rg_type);

		// A change in either group reloads the board with the new selection.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				buildQueryUrl();
			}
		});

		rg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				buildQueryUrl();
			}

		});
		// The first load runs only when online. Offline, the table stays empty until a selection
		// change or a refresh.
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			buildQueryUrl();
		} else {
			AppUtils.showNetworkAlert(this);
		}
	}

	/**
	 * Parses the body on success and clears the table on failure.
	 */
	private void fetchBoard(String url) {
		JsonFetcher fetcher = new JsonFetcher();

		fetcher.fetch(url, new JsonFetcher.FetchCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// An empty object means no board data. The network is checked again to tell a
					// dropped connection apart from a station with no trains.
					if (jsonObject == null || jsonObject.length() == 0) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						loading = false;
						if (!AppUtils.isNetworkConnected(ArrivalDeparture.this))
							AppUtils.showNetworkAlert(ArrivalDeparture.this);
						else {
							Toast.makeText(getApplicationContext(),
									"No Trains Available", Toast.LENGTH_LONG)
									.show();
						}
					} else {
						parseTrains(jsonObject);
					}

				} catch (Exception e) {
					// Parse errors go to onFailure, so the dialog and table are handled as for a
					// failed request.
					e.printStackTrace();
					onFailure(result);
				}

			}

			@Override
			public void onFailure(String error) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// removeViews from index 1 keeps the table's first child and drops every train
					// row and divider after it.
					routeTable = (TableLayout) findViewById(R.id.trainroute);
					int childCount = routeTable.getChildCount();

					if (childCount > 1) {
						routeTable.removeViews(1, childCount - 1);
					}
					if (loading)
						loading = false;
					Toast.makeText(getApplicationContext(),
							"Please check your network connection or try again later.",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Train names from the feed may contain markup, which fromHtml turns into plain text. If that
	 * throws, the raw string is kept.
	 */
	private String stripHtml(String html) {
		try {
			return Html.fromHtml(html).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return html;
		}

	}

	private void buildQueryUrl() {
		// A dialog opens only when no refresh is running and none is showing. The refresh action
		// sets loading before calling here, so a refresh reloads without a new dialog.
		if (!loading && (progressDialog == null || !progressDialog.isShowing())) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading stations ...");
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		// The station choice picks the base URL, which stays tadUrl if none is checked, and the
		// checked station's text is drawn white.
		String requestUrl = AppUtils.tadUrl;
		if (secunderabadButton.isChecked()) {
			secunderabadButton.setTextColor(Color.parseColor("#FFFFFF"));
			hyderabadButton.setTextColor(Color.parseColor("#000000"));
			kachegudaButton.setTextColor(Color.parseColor("#000000"));
			requestUrl = AppUtils.tadUrl;
		} else if (hyderabadButton.isChecked()) {
			secunderabadButton.setTextColor(Color.parseColor("#000000"));
			hyderabadButton.setTextColor(Color.parseColor("#FFFFFF"));
			kachegudaButton.setTextColor(Color.parseColor("#000000"));
			requestUrl = AppUtils.tadHybridUrl;
		} else if (kachegudaButton.isChecked()) {
			secunderabadButton.setTextColor(Color.parseColor("#000000"));
			hyderabadButton.setTextColor(Color.parseColor("#000000"));
			kachegudaButton.setTextColor(Color.parseColor("#FFFFFF"));
			requestUrl = AppUtils.tadKcgUrl;
		}

		// The filter is appended as an s parameter of b, a or d. Example: Hyderabad with Arrival
		// gives tadHybridUrl followed by &s=a. With no filter checked, nothing is appended.
		if (bothButton.isChecked()) {
			requestUrl += "&s=b";
		} else if (arrivalButton.isChecked()) {
			requestUrl += "&s=a";
		} else if (departureButton.isChecked()) {
			requestUrl += "&s=d";
		}

		fetchBoard(requestUrl);
	}

	/**
	 * Rebuilds the table below its first child from trains. Each train adds a row and a one-pixel
	 * divider, so n trains leave 1 + 2n children for the next call's removeViews to clear.
	 */
	public void showTrains() {

		if (trains.size() > 0) {
			int childCount = this.routeTable.getChildCount();

			if (childCount > 1) {
				this.routeTable.removeViews(1, childCount - 1);
			}
			for (int index = 0; index < trains.size(); index++) {
				this.rowView = new TableRow(this);
				this.rowView.setPadding(5, 10, 0, 5);
				// Row ids are the list index, unique within one load but reused across reloads.
				this.rowView.setId(index);
				this.rowView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				this.stationView = new TextView(this);
				this.stationView.setTextColor(Color.parseColor("#020203"));
				this.stationView.setText(trains.get(index).destination);
				this.stationView.setPadding(5, 0, 0, 0);
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.addView(this.stationView);

				TextView statusView = new TextView(this);
				statusView.setTextColor(Color.WHITE);
				statusView.setGravity(Gravity.CENTER_HORIZONTAL);
				statusView.setPadding(1, 1, 1, 1);
				String status = "";
				// Type D, ignoring case and surrounding spaces, gets a green DEPT badge. Any other
				// value gets an orange ARR badge.
				if (trains.get(index).type.trim().equalsIgnoreCase("D")) {

					GradientDrawable shape = new GradientDrawable();
					shape.setColor(Color.parseColor("#60b85a"));
					shape.setCornerRadius(20);
					statusView.setBackgroundDrawable(shape);
					status = "DEPT";
				} else {
					GradientDrawable shape = new GradientDrawable();
					shape.setColor(Color.parseColor("#eba94d"));
					shape.setCornerRadius(20);
					statusView.setBackgroundDrawable(shape);
					status = "ARR";
				}
				statusView.setText(status);

				linearLayout.addView(statusView);
				this.rowView.addView(linearLayout);

				this.trainView = new TextView(this);
				this.trainView.setTextColor(Color.parseColor("#07AD33"));
				this.trainView.setText(trains.get(index).trainName.trim());
				// Caps the name at 110 pixels so a long name wraps instead of pushing time and
				// platform aside.
				this.trainView.setMaxWidth(110);
				this.trainView.setPadding(10, 0, 0, 0);
				this.rowView.addView(this.trainView);
				
				TextView time = new TextView(this);
				time.setTextColor(Color.parseColor("#D9075B"));
				time.setText(trains.get(index).time);
				
				time.setPadding(3, 0, 0, 0);
				
				this.rowView.addView(time);
				TextView platform = new TextView(this);
				platform.setTextColor(Color.parseColor("#D9075B"));
				platform.setText(trains.get(index).platform);
				platform.setPadding(3, 0, 0, 0);
				
				this.rowView.addView(platform);
				this.routeTable.addView(this.rowView);

				View view = new View(this);
				TableRow.LayoutParams layPar = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT, 1);
				view.setLayoutParams(layPar);
				view.setBackgroundColor(Color.parseColor("#808080"));
				this.routeTable.addView(view);
			}

		
		} else {
			int childCount = this.routeTable.getChildCount();

			if (childCount > 1) {
				this.routeTable.removeViews(1, childCount - 1);
			}
			Toast.makeText(getApplicationContext(), "No Data Available",
					Toast.LENGTH_LONG).show();
		}

		// Runs on both the filled and the empty path, so the dialog and loading are cleared either
		// way.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (loading) {
				loading = false;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Copies to, tn, sta, et and pf from each tadData entry into a TrainInfo. An entry missing any
	 * of these keys is skipped on its own while the rest still load.
	 */
	public void parseTrains(JSONObject jsonObject) {
		try {
			// trains is reset before parsing. A failure after this point leaves it empty, and the
			// table is then cleared as for an empty board.
			this.trains = new ArrayList<TrainInfo>();

			JSONArray jArray = jsonObject.getJSONArray("tadData");
			JSONObject jsonObj;
			TrainInfo train;
			for (int index = 0; index < jArray.length(); index++) {

				try {
					jsonObj = jArray.getJSONObject(index);

					train = new TrainInfo();
					train.destination = jsonObj.getString("to");
					train.trainName = stripHtml(jsonObj.getString("tn"));
					train.type = jsonObj.getString("sta");
					train.time = jsonObj.getString("et");
					train.platform = jsonObj.getString("pf");
					trains.add(train);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Looked up here because showTrains uses this field and onCreate does not set it.
		this.routeTable = (TableLayout) findViewById(R.id.trainroute);
		showTrains();

	}

	/**
	 * Each navigation method passes TrainDetails as the activity extra and uses the slide
	 * transitions.
	 */
	@Override
	public void gotoTwitterPage(View view) {
		Intent i = new Intent(this, TwitterFollowerPage.class);
		i.putExtra("activity", "TrainDetails");
		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void gotoFacebook(View view) {
		Intent i = new Intent(this, FaceBookFanPage.class);
		i.putExtra("activity", "TrainDetails");
		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void gotoHomePage(View view) {
		Intent i = new Intent(this, Home.class);
		i.putExtra("activity", "TrainDetails");
		startActivity(i);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void gotoHelpPage(View view) {
		// Help opens the rating dialog.
		AppUtils.ShowRateDialog(ArrivalDeparture.this);
	}

	/**
	 * Dismisses an open dialog so it does not outlive the activity window.
	 */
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
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // The refresh item is made visible for this screen.
        menu.findItem(R.id.btn_refresh).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.btn_refresh:
        	// loading blocks a second refresh until showTrains or onFailure clears it.
        	if (!loading) {
    			// Offline, only the network alert is shown and loading stays false, so the next
    			// tap tries again.
    			if (AppUtils.isNetworkConnected(getApplicationContext()))
    			{
    				loading = true;
    				buildQueryUrl();
    			}
    			else
    				AppUtils.showNetworkAlert(this);
    		}
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// The slide transition also runs on Back, matching the one used when moving forward.
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}
}
