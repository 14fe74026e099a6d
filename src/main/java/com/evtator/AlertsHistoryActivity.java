/*
 * Lists stored alert history, or shows a no-information message when it is empty, and sends the Up
 * button to Back or to Home depending on how the screen was opened.
 */
package com.evtator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class AlertsHistoryActivity extends BaseActivity {

	Toolbar toolbar;
	ListView historyList;
	ArrayList<AlertHistory> alerts = new ArrayList<AlertHistory>();
	boolean openedFromInside;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alerts_history);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Received Alerts");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// False when the extra is absent, as with the notification intent built in AlertService,
		// which sets no extras.
		openedFromInside = getIntent().getBooleanExtra("is_from_inside", false);
		
		historyList = (ListView) findViewById(R.id.lv_alerts_history);

		AlertDatabase store = AlertDatabase.getInstance(this);
		alerts = store.getAlertHistory();
		// Reversed, so the list shows the store's order backwards.
		Collections.reverse(alerts);		
		if (alerts.size() > 0) {
			AlertHistoryAdapter adapter = new AlertHistoryAdapter(this,
					alerts);
			historyList.setAdapter(adapter);
		} else
			findViewById(R.id.tv_no_info).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Opened from inside the app, Up acts as Back. Otherwise Home is started and this
			// screen finished.
			if(openedFromInside)
				onBackPressed();
			else
			{
				Intent i = new Intent(getApplicationContext(), Home.class);
				startActivity(i);
				finish();
			}			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	

}
