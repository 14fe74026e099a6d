/*
 * Shows a static fare table for one of four origin stations, chosen with four radio buttons.
 * onCreate wires every button to this activity's onCheckedChanged and draws the Lingampally table
 * first. Checking a button unchecks the other three and rebuilds the table from hard-coded rows.
 * Each row lists a group of destination stations, one per line, next to four fare columns.
 */
package com.evtator;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

public class FaresActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	Toolbar toolbar;
	TableLayout	tableLayout;
	LayoutInflater inflater;
	
	/**
	 * Only one stays checked because onCheckedChanged unchecks the other three whenever one is
	 * checked.
	 */
	RadioButton radioSecunderabad, radioLingampally, radioFalaknuma, radioHyderabad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fares);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("MMTS Train Fares");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Runs after setContentView because it looks up the invite and share buttons in this
		// layout.
		setupInviteButton();
		
		tableLayout = (TableLayout) findViewById(R.id.table_layout);
		inflater = LayoutInflater.from(this);
		
		radioLingampally = (RadioButton) findViewById(R.id.radio_lingampally);
		radioSecunderabad = (RadioButton) findViewById(R.id.radio_secunderabad);
		radioHyderabad = (RadioButton) findViewById(R.id.radio_hyderabad);
		radioFalaknuma = (RadioButton) findViewById(R.id.radio_falaknuma);
		
		radioLingampally.setOnCheckedChangeListener(this);
		radioSecunderabad.setOnCheckedChangeListener(this);
		radioHyderabad.setOnCheckedChangeListener(this);
		radioFalaknuma.setOnCheckedChangeListener(this);
		
		// The first table is drawn by a direct call, not through a checked-state change.
		showLingampallyFares();
	}
	
	/**
	 * Inflates one fare_table_row with a null root, and the row is attached when tableLayout adds
	 * it. stations is a newline-joined list shown in a single cell, and c1 to c4 fill the four
	 * fare cells in order.
	 */
	private View createFareRow(String stations, String c1, String c2, String c3, String c4) {
		View view = inflater.inflate(R.layout.fare_table_row, null);
		
		TextView tvStation = (TextView) view.findViewById(R.id.tv_stations);
		TextView tvC1 = (TextView) view.findViewById(R.id.tv_fare1);
		TextView tvC2 = (TextView) view.findViewById(R.id.tv_fare2);
		TextView tvC3 = (TextView) view.findViewById(R.id.tv_fare3);
		TextView tvC4 = (TextView) view.findViewById(R.id.tv_fare4);
		
		tvStation.setText(stations);
		tvC1.setText(c1);
		tvC2.setText(c2);
		tvC3.setText(c3);
		tvC4.setText(c4);
		
		return view;
	}
	
	private void showLingampallyFares() {
		// Clearing first makes a switch of origin replace the rows instead of appending to them;
		// each show method does the same.
		tableLayout.removeAllViews();
		// Rows are ordered by rising fare. The first column runs 50, 65, 100, 100, 145, 145, 155,
		// and the fourth column steps from 150 to 280 at the fourth row.
		tableLayout.addView(createFareRow("Chandanagar\nHafizpet\nHitech City", "50", "5", "510", "150"));
		tableLayout.addView(createFareRow("Borabanda\nBharatnagar", "65", "5", "635", "150"));
		tableLayout.addView(createFareRow("Fatehnagar\nNature Cure Hospital\nBegumpet\nSanjeevaiah Park\nNecklace Road", "100", "5", "750",
				"150"));
		tableLayout.addView(createFareRow("James Street\nSecunderabad\nSitafalmandi\nKhairatabad\nLakdikapul\nHyderabad", "100", "10", "885",
				"280"));
		tableLayout.addView(createFareRow("Arts College\nJamai Osmania\nVidyanagar\nKacheguda", "145", "10", "900", "280"));
		tableLayout.addView(createFareRow("Malakpet\nDabirpura\nYakutpura", "145", "10", "1025", "280"));
		tableLayout.addView(createFareRow("Huppuguda\nFalaknuma", "155", "10", "1135", "280"));
	}
	
	private void showSecunderabadFares() {
		tableLayout.removeAllViews();
		// Only four rows for this origin; the first groups sixteen stations in the lowest fare
		// band.
		tableLayout.addView(createFareRow("Sitafalmandi\nArts College\nJamai Osmania\nVidyanagar\nKacheguda\nMalakpet\nHyderabad"
						+ "\nBharatnagar\nJames Street\nSangeevaiah Park\nNecklace Road\nKhairatabad\nLakdikapul\nBegumpet\nNature Cure Hospital" +
				"\nFatehnagar", "50", "5", "510",
				"150"));
		tableLayout.addView(createFareRow("Borabanda\nHitech City\nDabirpura\nYakutpura\nHuppuguda\nFalaknuma", "65", "5", "635",
				"150"));
		tableLayout.addView(createFareRow("Hafizpet", "100", "5", "750", "150"));
		tableLayout.addView(createFareRow("Chandanagar\nLingampally", "100", "10", "885", "280"));
	}
	
	private void showHyderabadFares() {
		tableLayout.removeAllViews();
		tableLayout.addView(createFareRow("Secunderabad\nJames Street\nSanjeevaiah Park\nNecklace Road\nKhairatabad\nLakdikapul" +
				"\nBegumpet\nNature Cure Hospital\nFathenagar", "50", "5", "510",
				"150"));
		tableLayout.addView(createFareRow("Bharatnagar\nSitafalmandi\nArts College\nJamai Osmania\nVidyanagar\nBorabanda", "65", "5", "635",
				"150"));
		tableLayout.addView(createFareRow("Hitech City\nKacheuguda\nMalakpet\nDabirpura\nHafizpet", "100", "5", "750", "150"));
		tableLayout.addView(createFareRow("Yakutpura\nHuppuguda\nFalaknuma\nChandanagar\nLingampally", "100", "10", "885", "280"));
	}
	
	private void showFalaknumaFares() {
		tableLayout.removeAllViews();
		tableLayout.addView(createFareRow("Huppuguda\nYakutpura\nDabirpura\nMalakpet\nKacheguda\nVidyanagar",
				"50", "5", "510", "150"));
		tableLayout.addView(createFareRow("Jamai Osmania\nSitafalmandi\nArts College\nSecunderabad", "65", "5", "635", "150"));
		tableLayout.addView(createFareRow("Begumpet\nNature Cure Hospital\nJames Street\nSanjeevaiah Park", "100", "5", "750", "150"));
		tableLayout.addView(createFareRow("Necklace Road\nKhairatabad\nLakdikapul\nHyderabad\nFatehnagar\nBharatnagar", "100", "10", "885", "280"));
		tableLayout.addView(createFareRow("Borabanda\nHitech City", "145", "10", "900", "280"));
		tableLayout.addView(createFareRow("Hafizpet", "145", "10", "1025", "280"));
		tableLayout.addView(createFareRow("Chandanagar\nLingampally", "155", "10", "1135", "280"));
	}
	
	
	/**
	 * The listener fires on both check and uncheck. Unchecks arrive with isChecked false and are
	 * ignored, so the setChecked(false) calls inside a case do not redraw the table. Example:
	 * tapping Falaknuma unchecks the other three, whose callbacks return at once, then draws the
	 * Falaknuma rows.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			// An id outside the four cases leaves the table unchanged.
			switch(buttonView.getId()) {
				case R.id.radio_falaknuma:
					radioLingampally.setChecked(false);
					radioHyderabad.setChecked(false);
					radioSecunderabad.setChecked(false);
					showFalaknumaFares();
					break;
				case R.id.radio_hyderabad:
					radioSecunderabad.setChecked(false);
					radioLingampally.setChecked(false);
					radioFalaknuma.setChecked(false);
					showHyderabadFares();
					break;
				case R.id.radio_lingampally:
					radioSecunderabad.setChecked(false);
					radioHyderabad.setChecked(false);
					radioFalaknuma.setChecked(false);
					showLingampallyFares();
					break;
				case R.id.radio_secunderabad:
					radioLingampally.setChecked(false);
					radioHyderabad.setChecked(false);
					radioFalaknuma.setChecked(false);
					showSecunderabadFares();
					break;
			}
		}
	}
}
