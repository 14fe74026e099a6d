package com.evtator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Find trains: From and To stations and a time window (HHmm), then TrainsList. Also lists the
 * saved searches: a tap opens one, a long press removes it.
 */
public class Main extends BaseActivity {

	List<StationInfo> stations = new ArrayList<StationInfo>();
	List<SavedRoute> savedRoutes = new ArrayList<SavedRoute>();
	AppUtils utils = new AppUtils();
	InstantAutoComplete fromView, toView;
	EditText fromTimeView, toTimeView;
	ListView savedList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("Find Trains");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		stations = loadStations(getApplicationContext());
		List<String> names = new ArrayList<String>();
		for (StationInfo station : stations) {
			names.add(station.name);
		}
		fromView = findViewById(R.id.fromstation);
		toView = findViewById(R.id.tostation);
		fromView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names));
		toView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names));
		fromTimeView = findViewById(R.id.fromtime);
		toTimeView = findViewById(R.id.totime);

		findViewById(R.id.btn_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findTrains();
			}
		});

		savedList = findViewById(R.id.saved_searches);
		savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Main.this, TrainsList.class);
				intent.putExtra("activity", "Main");
				intent.putExtra("lastupdated", savedRoutes.get(position).lastUpdatedDate);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			}
		});
		savedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AlertDatabase.getInstance(getApplicationContext()).deleteTrainsByDate(savedRoutes.get(position).lastUpdatedDate);
				Toast.makeText(getApplicationContext(), "Search removed", Toast.LENGTH_SHORT).show();
				showSavedRoutes();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showSavedRoutes();
	}

	void showSavedRoutes() {
		savedRoutes = AlertDatabase.getInstance(getApplicationContext()).getAllTrains();
		List<String> rows = new ArrayList<String>();
		for (SavedRoute route : savedRoutes) {
			rows.add(route.fromStationName + " to " + route.toStationName + " (" + route.fromTime + " - " + route.toTime + ")");
		}
		savedList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	void findTrains() {
		String fromStation = fromView.getText().toString().trim();
		String toStation = toView.getText().toString().trim();
		int fromId = utils.getStationIdByName(fromStation, stations);
		int toId = utils.getStationIdByName(toStation, stations);
		if (fromId == 0 || toId == 0) {
			Toast.makeText(getApplicationContext(), "Please choose stations from the list", Toast.LENGTH_LONG).show();
			return;
		}
		String fromTime = fromTimeView.getText().toString().trim();
		String toTime = toTimeView.getText().toString().trim();
		if (fromTime.length() == 0) fromTime = "0000";
		if (toTime.length() == 0) toTime = "2359";
		if (!fromTime.matches("([01]\\d|2[0-3])[0-5]\\d") || !toTime.matches("([01]\\d|2[0-3])[0-5]\\d")) {
			Toast.makeText(getApplicationContext(), "Times are four digits, HHmm", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, TrainsList.class);
		intent.putExtra("activity", "Main");
		intent.putExtra("fromstation", fromStation);
		intent.putExtra("tostation", toStation);
		intent.putExtra("fromstationid", String.valueOf(fromId));
		intent.putExtra("tostationid", String.valueOf(toId));
		intent.putExtra("fromTime", fromTime);
		intent.putExtra("toTime", toTime);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * The stations of AppUtils.stationListJson; also written to files/Stations123.txt as one line
	 * {"Stations":[{"StationId","StationName","Latitude","Longitude"}]}. A missing coordinate is
	 * the string "null".
	 */
	public static List<StationInfo> loadStations(Context context) {
		List<StationInfo> list = new ArrayList<StationInfo>();
		try {
			JSONArray source = new JSONArray(AppUtils.stationListJson);
			JSONArray stations = new JSONArray();
			for (int i = 0; i < source.length(); i++) {
				JSONObject row = source.getJSONObject(i);
				StationInfo info = new StationInfo();
				info.id = row.getInt("stationid");
				info.name = row.getString("stationname");
				info.latitude = row.isNull("latitude") ? "null" : row.getString("latitude");
				info.longitude = row.isNull("longitude") ? "null" : row.getString("longitude");
				list.add(info);
				JSONObject out = new JSONObject();
				out.put("StationId", String.valueOf(info.id));
				out.put("StationName", info.name);
				out.put("Latitude", row.isNull("latitude") ? JSONObject.NULL : info.latitude);
				out.put("Longitude", row.isNull("longitude") ? JSONObject.NULL : info.longitude);
				stations.put(out);
			}
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), "Stations123.txt"));
			writer.write(new JSONObject().put("Stations", stations).toString());
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
