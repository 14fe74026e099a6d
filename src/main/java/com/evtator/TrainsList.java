/*
 * Shows the scheduled trains between two chosen stations and, every ten seconds, a live view of
 * where trains on that route are and how long the nearest one needs to reach the boarding station.
 * The timetable comes from the AlertDatabase cache when a saved copy exists and is recent or the
 * device is offline; otherwise it comes from the web service through fetchTrains, and
 * SaveTrainListTask writes fresh lists back. Each live refresh runs FetchLiveTrainsTask, which,
 * for each of four route descriptions, calls resolveDirection to fill the shared stationTimes map
 * and reversedDirection flag. parseDirectionTrains, parseTrains and sumSegmentMinutes then read
 * those, so each call pair must stay in that order. updateNextTrain sorts the collected trains,
 * redraws the running-trains table and starts a one-second countdown on timerExecutor driven by
 * tickCountdown. onPause stops the refresh schedule, onResume rebuilds it, and onDestroy stops the
 * countdown.
 */
package com.evtator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared across threads: the main thread builds views,
 * FetchLiveTrainsTask resets the per-refresh fields in doInBackground on a worker thread, and
 * tickCountdown changes remainingSeconds on the timerExecutor thread.
 */
public class TrainsList extends BaseActivity {
	
	/**
	 * A single fade-in played on reachTimeText each time the countdown restarts for a new train or
	 * station.
	 */
	Animation blinkAnimation;
	LinearLayout trainsLayout;
	LinearLayout noTrainsLayout;
	LinearLayout trainsRunningLayout;
	LinearLayout showTrainsRunningLayout;
	LinearLayout notTrainsFoundLayout;
	TextView reachTimeText,trainNoText,inText; 
	TextView nextTrainText;
	RelativeLayout currentLocLayout;
	TextView locationText;
	TextView runningText;
	TextView showTrainsToggle;
	TextView lastUpdatedText;
	ImageView expandButton;
	private Animation rotateAnimation;
	/**
	 * rowView, cellText, startTimeText, timeText and stationText are scratch references that
	 * showTrainTable and showRunningTable reassign for every row they build, so each holds only
	 * the last view created.
	 */
	TableRow rowView;
	TextView cellText;
	TextView startTimeText;
	TextView timeText;
	TextView stationText;
	TableLayout trainTable;
	TableLayout showTrainsTable;
	/**
	 * Timetable rows for the chosen route. loadTrainList replaces it, or LoadSavedTrainsTask does
	 * so on its worker thread; showTrainTable draws nothing while it is null or empty.
	 */
	List<TrainInfo> trainList;
	ProgressDialog progressDialog;
	/**
	 * Set to the base URL plus "/trains/" in onCreate, then overwritten with a full details URL by
	 * each onClickedRow.
	 */
	String currentUrl;
	/**
	 * Timetable URL made of the base URL, "/trainsbetween/", the from id, the to id, the from time
	 * and the to time, joined by slashes. It is rebuilt before every timetable fetch because a
	 * swap can exchange the station ids.
	 */
	String serviceUrl = "";
	/**
	 * Display names of the boarding and destination stations. resolveDirection and parseTrains
	 * also use them to find positions on a route, so a swap changes what live tracking measures
	 * from on the next refresh.
	 */
	private String fromStation;
	private String toStation;
	
	String fromStationId;
	String toStationId;
	String fromTime;
	String toTime;
	ProgressBar loadingBar;
	private TextView marqueeText;
	AlertDialog.Builder dialogBuilder;
 	Toolbar toolbar;
 	/**
 	 * When set, showTrainTable saves the freshly drawn list even if the cached copy is still
 	 * recent; cleared once the fetch finishes.
 	 */
 	boolean forceRefresh;
 	/**
 	 * True while a fetch started by the refresh button is in flight. It blocks repeat presses and
 	 * makes a failed fetch keep the screen open instead of closing it.
 	 */
 	boolean userRefreshing = false;
 	RelativeLayout moreTrainsHeader; 		
 	/**
 	 * Single-thread scheduler that posts a new FetchLiveTrainsTask every 10 seconds; onPause shuts
 	 * it down and onResume replaces it.
 	 */
 	ScheduledExecutorService refreshExecutor;
 	AsyncTask fetchTask;
 	/**
 	 * Runs tickCountdown once a second. timerFuture is the current schedule and is cancelled
 	 * before a new one starts, so only one countdown changes remainingSeconds at a time.
 	 */
 	ScheduledExecutorService timerExecutor;
 	Future timerFuture;
 	
 	//timer variables
 	List<RunningTrain> runningTrains;
 	/**
 	 * The part of runningTrains that has not yet passed the boarding station. It is cleared at the
 	 * start of each live refresh, and after sorting its first element drives the countdown.
 	 */
 	ArrayList<RunningTrain> upcomingTrains = new ArrayList<RunningTrain>();
 	/**
 	 * Maps each station name to its "time" value from a route description, kept in order of travel
 	 * from the boarding side. Each resolveDirection call rebuilds it, so it only ever describes
 	 * the route resolved last. indexOfStation returns positions in this order, and
 	 * sumSegmentMinutes indexes its values by the same positions.
 	 */
 	LinkedHashMap<String,Integer> stationTimes;
 	/**
 	 * Reset at the start of every live refresh. currentLocation and trainNo take the countdown
 	 * train's values only when the countdown restarts.
 	 */
 	String currentLocation = null;
	String previousLocation = null;
	String trainNo;
	String trainIdValue;
	/**
	 * Running total that sumSegmentMinutes resets and refills on every call.
	 */
	int segmentMinutes = 0;
	/**
	 * Minutes from the countdown train's current station to the boarding station, copied when the
	 * countdown restarts.
	 */
	int arrivalMinutes;
	/**
	 * Seconds left on the countdown. The main thread sets it on restart and tickCountdown lowers
	 * it by one each second.
	 */
	int remainingSeconds;
	/**
	 * Starts true on each refresh and is cleared by parseDirectionTrains when the live feed has an
	 * array under a resolved route code. It decides between the no-trains layout and
	 * updateNextTrain.
	 */
	boolean noTrainsFound = true;
	/**
	 * Set by resolveDirection when the boarding station is listed after the destination in a route
	 * description; onPostExecute passes it on as the direction flag.
	 */
	boolean reversedDirection = false;
	boolean hasUpcomingTrains;
	/**
	 * True until the first live result arrives; it controls the pulsing placeholder animation on
	 * reachTimeText.
	 */
	boolean firstLoad = true;
	/**
	 * Set when the nearest upcoming train or its station differs from lastTrainNo and
	 * lastStationName. The countdown restarts only then, so a refresh every 10 seconds does not
	 * reset a countdown already running for the same sighting.
	 */
	boolean routeChanged;
	String lastStationName;
	String lastTrainNo;
	/**
	 * Millisecond timestamp from which the countdown and the "Last Updated" label are measured;
	 * updateNextTrain takes it from the database per train and station.
	 */
	long lastUpdatedTime;

	/**
	 * Decides which way the user travels on one route description and rebuilds stationTimes in
	 * that travel order. It returns forwardDir when the boarding station comes before the
	 * destination, and reverseDir (setting reversedDirection) when it comes after. It returns null
	 * when both names are the same station or either is missing, and the caller then skips this
	 * route. Example: from at position 2 and to at position 5 gives forwardDir; the reverse pair
	 * gives reverseDir with the map listed back to front.
	 */
	private AppUtils.RouteCode resolveDirection(JSONArray route,AppUtils.RouteCode forwardDir,AppUtils.RouteCode reverseDir) {
		stationTimes = new LinkedHashMap<String,Integer>();
				
		String fromStation2 = fromStation;
		String toStation2 = toStation;
		
		reversedDirection = false;
		int fromStationIndex = -1;
		int toStationIndex = -1;		
		
		try { 		  		
			// Both spelling variants are mapped the same way in indexOfStation, so the user's
			// names and the live feed's names are compared in one spelling.
			if(fromStation2.equalsIgnoreCase("Lingampalli"))
				fromStation2 = "Lingampally";
			
			if(fromStation2.equalsIgnoreCase("Hafeezpet"))
				fromStation2 = "Hafizpet";
			
			if(toStation2.equalsIgnoreCase("Lingampalli"))
				toStation2 = "Lingampally";
			
			if(toStation2.equalsIgnoreCase("Hafeezpet"))
				toStation2 = "Hafizpet";
			
			
			// Matching ignores case and all whitespace, so a name written with spaces matches the
			// same letters written without them. If a name occurs twice, the later position wins.
			for(int i=0;i<route.length();i++){
				String station =route.getJSONObject(i).getString("stationname");
				int timeMinutes = Integer.parseInt(String.valueOf(route.getJSONObject(i).getString("time")));
				stationTimes.put(station,timeMinutes);
				
				if(station.replaceAll("\\s","").equalsIgnoreCase(fromStation2.replaceAll("\\s",""))) {
					fromStationIndex = i;
				}
				
				if(station.replaceAll("\\s","").equalsIgnoreCase(toStation2.replaceAll("\\s",""))) {
					toStationIndex = i;
				}
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		} 
			
		if(fromStationIndex != -1 && toStationIndex != -1 ) {
			if(fromStationIndex < toStationIndex) {
				//RouteCode forward
				return forwardDir;							
			}else if(fromStationIndex > toStationIndex) {
				//RouteCode reverse
				stationTimes = new LinkedHashMap<String,Integer>();
				
				// Rebuilt from the last entry to the first so that map positions follow the
				// direction of travel; each station keeps its own "time" value unchanged.
				for(int i=route.length() - 1;i>=0;i--){
					try {
						String station =route.getJSONObject(i).getString("stationname");
						int timeMinutes = Integer.parseInt(String.valueOf(route.getJSONObject(i).getString("time")));						
						stationTimes.put(station,timeMinutes);	
						if(station.replaceAll("\\s","").equalsIgnoreCase(fromStation2.replaceAll("\\s",""))) {
							
						}
						
						if(station.replaceAll("\\s","").equalsIgnoreCase(toStation2.replaceAll("\\s",""))) {
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// onPostExecute reads this flag right after the call and passes it to
				// parseDirectionTrains for the same route.
				reversedDirection = true;
				return reverseDir;
			}else if(fromStationIndex == toStationIndex) {
				//From and To station are same
				return null;
			}
		}			   
		
		return null;
	}

	/**
	 * Parses the live feed, takes the array stored under the key equal to path (one of eight route
	 * codes), and hands it to parseTrains with the direction flag. Only the branch whose code
	 * equals path runs. Any exception, including an unparsable feed, is logged and leaves the
	 * train lists as they were. The feed is parsed again on each of the up to four calls made per
	 * refresh.
	 */
	protected void parseDirectionTrains(String result,String path,boolean upTrain) {
		
		try {				
			JSONObject obj = new JSONObject(result);			
			
			// An empty object has no route arrays, so noTrainsFound stays as it was.
			if(obj.length() > 0){
							
				if(path.equalsIgnoreCase(AppUtils.RouteCode.FL.toString())){
					if(obj.has(AppUtils.RouteCode.FL.toString())){
						JSONArray FL = obj.getJSONArray(AppUtils.RouteCode.FL.toString());
						
						if(FL != null){			        			
							if(!FL.equals("[]") && FL.toString() != "") {
								parseTrains(FL,upTrain);
								noTrainsFound = false;
							}					
		        		} 						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.LF.toString())){
					if(obj.has(AppUtils.RouteCode.LF.toString())){
						JSONArray LF = obj.getJSONArray(AppUtils.RouteCode.LF.toString());
						
						if(LF != null){ 			        			
							if(!LF.equals("[]")  && LF.toString() != "") {
								parseTrains(LF,upTrain);
								noTrainsFound = false;
							}
		        		} 						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.LH.toString())){
					if(obj.has(AppUtils.RouteCode.LH.toString())){
						JSONArray LH = obj.getJSONArray(AppUtils.RouteCode.LH.toString());
						
						if(LH != null){ 			        			
							if(!LH.equals("[]") && LH.toString() != "") {
								parseTrains(LH,upTrain);
								noTrainsFound = false;
							}
		        		} 						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.HL.toString())){
					if(obj.has(AppUtils.RouteCode.HL.toString())){
						JSONArray HL = obj.getJSONArray(AppUtils.RouteCode.HL.toString());
						
						if(HL != null){ 			        			
							if(!HL.equals("[]") && HL.toString() != "") {
								parseTrains(HL,upTrain);
								noTrainsFound = false;
							}
		        		}						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.HF.toString())){
					if(obj.has(AppUtils.RouteCode.HF.toString())){
						JSONArray HF = obj.getJSONArray(AppUtils.RouteCode.HF.toString());
						
						if(HF != null){ 			        			
							if(!HF.equals("[]") && HF.toString() != "") {
								parseTrains(HF,upTrain);
								noTrainsFound = false;
							}
		        		}						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.FH.toString())){
					if(obj.has(AppUtils.RouteCode.FH.toString())){
						JSONArray FH = obj.getJSONArray(AppUtils.RouteCode.FH.toString());
						
						if(FH != null){ 			        			
							if(!FH.equals("[]") && FH.toString() != "") {
								parseTrains(FH,upTrain);
								noTrainsFound = false;
							}
		        		}						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.SL.toString())){
					if(obj.has(AppUtils.RouteCode.SL.toString())){
						JSONArray SL = obj.getJSONArray(AppUtils.RouteCode.SL.toString());
						
						if(SL != null){ 			        			
							if(!SL.equals("[]") && SL.toString() != "") {
								parseTrains(SL,upTrain);
								noTrainsFound = false;
							}
		        		} 						
					}
				}
				
				if(path.equalsIgnoreCase(AppUtils.RouteCode.LS.toString())){
					if(obj.has(AppUtils.RouteCode.LS.toString())){
						JSONArray LS = obj.getJSONArray(AppUtils.RouteCode.LS.toString());
						
						if(LS != null){ 			        			
							if(!LS.equals("[]") && LS.toString() != "") {
								parseTrains(LS,upTrain);
								noTrainsFound = false;
							}
		        		} 						
					}
				}						
			} 		
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Requests the timetable for serviceUrl through JsonFetcher. A JSON array reply goes to
	 * loadTrainList, and the failure handling depends on whether the user pressed refresh.
	 */
	private void fetchTrains(String url) {
		
		JsonFetcher fetcher = new JsonFetcher();
		fetcher.fetch(url, new JsonFetcher.FetchCallback() {
			@Override
			public void onSuccess(String body) {
				try {
					JSONArray array = new JSONArray(body);

					if (array != null && array.length() > 0) {
						loadTrainList(array);
					} else {
						// An empty array only reveals the not-found layout; rows drawn earlier
						// stay in trainTable because showTrainTable is not called.
						notTrainsFoundLayout.setVisibility(View.VISIBLE);
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Also after an empty list, so the refresh button works again.
					userRefreshing = false;
					forceRefresh = false;
				} catch (Exception e) {
					e.printStackTrace();
					// An unreadable reply is handled like a failed request.
					onFailure(null);
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A failed refresh keeps the current table without a message. A failed first load
				// or swap, where userRefreshing is false, shows a toast and closes the screen.
				if (userRefreshing) {
					userRefreshing = false;
					forceRefresh = false;
				} else {
					Toast.makeText(getApplicationContext(),
							"Please check your network connection or try again later.", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	
	/**
	 * Turns each object of the reply into a TrainInfo with six string fields. An object missing
	 * any of those keys is logged and skipped, and the list is replaced rather than appended to
	 * before showTrainTable draws it.
	 */
	public void loadTrainList(JSONArray result) {
		
		try {			
			trainList = new ArrayList<TrainInfo>();
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

			for (int n=0; n < result.length(); n++)
			{
				try {
					JSONObject object = result.getJSONObject(n);
					adapter.add(object.getString("trainname"));
					TrainInfo info= new TrainInfo();
					info.trainName = object.getString("trainname");
					info.startStation = object.getString("startstation");
					info.stopStation = object.getString("stopstation");
					info.startTime = object.getString("starttime");	        			
					info.stopTime = object.getString("stoptime");
					info.runsOnWeekend = object.getString("runsonweekend");
					trainList.add(info);
				}catch (JSONException e) {				
					e.printStackTrace();
				}	        			
			}
			
			showTrainTable();
		} catch (Exception e) {	
			e.printStackTrace();
		} 				
	}
	
	/**
	 * Draws trainList into trainTable, dismisses the progress dialog, starts a background save
	 * when the cache is stale or a refresh was forced, and clears the refresh flags. Each train
	 * adds two children, a row and a divider, so n trains leave 2 + 2n children.
	 */
	public void showTrainTable() {	
		try{
			
			if(trainList == null)
				return;

			if(trainList.size() == 0)
				return;
			
			// The first two children are kept and every later one is removed, so a refresh or swap
			// replaces the earlier rows instead of adding to them. Example: after 3 trains the
			// table has 8 children, and the next call removes 6.
			int childCounts = trainTable.getChildCount();
			
			if(childCounts > 2) {
				trainTable.removeViews(2, childCounts-2);
			}
			
			for(int i = 0; i < trainList.size();i++)
			{
				rowView = new TableRow(this);
				rowView.setPadding(10, 10, 0, 0);
				rowView.setId(i);
				rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				cellText = new TextView(this);
				cellText.setTextColor(Color.parseColor("#020203"));

				cellText.setText(trainList.get(i).trainName);
				// The train name is parsed as an integer and used as the id of all four cells, so
				// the click handlers read the train number back with getId. A non-numeric name
				// throws, and the outer catch ends the method at that row.
				int trainId = Integer.parseInt(trainList.get(i).trainName);
				cellText.setId(trainId);
				
				// A runsOnWeekend value of "n" appends a red asterisk, matching the asterisk note
				// in the marquee.
				if (trainList.get(i).runsOnWeekend.equals("n")) {
					String txtTrain = "<font color=#020203>" + trainList.get(i).trainName + "</font>" + "<font color=#FF0000>"
							+ "*" + "</font>";
					cellText.setText(Html.fromHtml(txtTrain));
				}
				
        		rowView.addView(cellText);
        		cellText.setClickable(true);
        		cellText.setPadding(10, 0, 0, 0);	        		
        		cellText.setOnClickListener(new View.OnClickListener() {                       	
                   	 	public void onClick(View v) {
                   	 		onClickedRow(v);
         	            	}
         	            });
				startTimeText = new TextView(this);
				startTimeText.setTextColor(Color.parseColor("#07AD33"));
				startTimeText.setText(trainList.get(i).startTime);

				startTimeText.setId(trainId);
        		startTimeText.setPadding(20, 0, 0, 0);
        		rowView.addView(startTimeText);
        		startTimeText.setOnClickListener(new View.OnClickListener() {                       	
                   	 	public void onClick(View v) {
                   	 		onClickedRow(v);
         	            	}
         	            });
				timeText = new TextView(this);
				timeText.setTextColor(Color.parseColor("#D9075B"));
				timeText.setText(trainList.get(i).stopTime);

				timeText.setId(trainId);
        		timeText.setPadding(20, 0, 0, 0);
        		rowView.addView(timeText);
        		timeText.setOnClickListener(new View.OnClickListener() {                       	
                   	 	public void onClick(View v) {
                   	 		onClickedRow(v);
         	            	}
         	            });
                // The marker image opens the tracking screen through onClickedRowImg, while the
                // text cells open the details screen.
                ImageView imageStar = new ImageView(this);
                imageStar.setImageResource(R.drawable.marker);
                imageStar.setId(trainId);
                rowView.addView(imageStar);
                imageStar.setOnClickListener(new View.OnClickListener() {                       	
                   	 	public void onClick(View v) {
                   	 		onClickedRowImg(v);
         	            	}
         	            });
                
                trainTable.addView(rowView);
                
                // One-pixel grey divider added after every row; the count of children removed at
                // the top of this method relies on it.
                View view = new View(this);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
                view.setBackgroundColor(Color.parseColor("#808080"));                  
                trainTable.addView(view);
			}
			
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Saves when the last saved date for this route is not recent or the user forced a
			// refresh; any exception here is ignored so the drawn table stays.
			try {
				AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
				String updatedAt = db.getLastUpdatedDate(fromStationId, toStationId, fromTime, toTime);
				if (!AppUtils.isDateRecent(updatedAt) || forceRefresh)
					new SaveTrainListTask().execute();						
			} catch (Exception e) {
			}

			// Clears the refresh flags on this path too, because a refresh that reaches the table
			// also comes through here.
			if(userRefreshing) {
				userRefreshing = false;
				forceRefresh = false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Stores the route and the current trainList under one timestamp string, so getLastUpdatedDate
	 * and getTrainInfosByDate later find them together. It also records that timestamp in shared
	 * preferences. trainList is read on the worker thread when the task runs.
	 */
	class SaveTrainListTask extends AsyncTask<String, Void, String> { 		
		 String savedAt;
	     
		 protected String saveInBackground(String... progress) {
			 try { 						
				 // The same formatted string is the key for both database writes, the preference
				 // value and the text shown in the marquee.
				 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				 Date savedDate = new Date();
				 savedAt = format.format(savedDate);
				 
				 AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
				 db.saveTrain(fromStation, toStation, fromStationId, toStationId, fromTime, toTime, savedAt);
				 db.saveTrainInfos(trainList, savedAt);
				 SharedPreferences prefs = getSharedPreferences("MMTS_PostData",Context.MODE_PRIVATE);
				 SharedPreferences.Editor edit = prefs.edit();
				 edit.putString("trainslistsaved", savedAt);			     
				 edit.commit();
			 }catch (Exception e) {				
				 e.printStackTrace();
			 } 					      		     
		     return null;
		 }
		 
		 /**
		  * Runs on the main thread after the save; the marquee stays as it was when no timestamp
		  * was produced.
		  */
		 protected void showUpdatedTime(String txt) {
			 if(savedAt != null) {
				 marqueeText.setText("* marked trains won't run on sunday | Timings last updated on : " + savedAt +
	    		 " * marked trains won't run on sunday | Timings last updated on : " + savedAt);
	    	  }
		 }
	     
	     @Override
	     protected String doInBackground(String... progress) {		    		    	 
	    	return saveInBackground(progress);
	     }

	     @Override
	     protected void onPostExecute(String result) {
	         showUpdatedTime(result);
	     } 	 	
	}
	
	/**
	 * Reads the most recent saved copy of this route's timetable on a worker thread and returns
	 * "success" only when a saved date exists.
	 */
	class LoadSavedTrainsTask extends AsyncTask<String, Void, String> { 		
	     
		 protected String loadInBackground(String... progress) {		
				
				 try {					 						 
					 AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
					 String lastupdated = db.getLastUpdatedDate(fromStationId,toStationId,fromTime,toTime);

					 if(lastupdated != null) {
						 trainList = db.getTrainInfosByDate(lastupdated);										
					 
						 return "success";
					 }
				 }catch (Exception e) {				
					 e.printStackTrace();
				 } 					      		     
			     return null;				    		 
		     
		 }
	     
	     
		@Override
		protected String doInBackground(String... params) {
			return loadInBackground(params);
		}
		
		/**
		 * On the main thread it draws the table when saved rows were found. Otherwise it shows a
		 * network alert when offline, or fetches the timetable from the service.
		 */
		protected void afterLoad(String result) {
			if(result != null && trainList != null && trainList.size() > 0) {
				showTrainTable();
			}else {
				
				if(!AppUtils.isNetworkConnected(TrainsList.this)) {
					AppUtils.showNetworkAlert(TrainsList.this);
				} else {
					serviceUrl = AppUtils.CachedValue.getCachedValue() + "/trainsbetween/" + fromStationId + "/" + toStationId + "/" + fromTime + "/" + toTime;
		    		fetchTrains(serviceUrl);
				}
			}
		}
	     
	     @Override
	     protected void onPostExecute(String result) {
	         afterLoad(result);
	     }  	 	
	}
	
	/**
	 * Rebuilds showTrainsTable from runningTrains: one header row, then one row per train in list
	 * order, which updateNextTrain sorts before calling. It touches views, so it runs from the
	 * main-thread update in updateNextTrain.
	 */
	public void showRunningTable() {
		
		showTrainsTable.removeAllViews();
		
		rowView = new TableRow(this);
		rowView.setPadding(10, 5, 0, 0);
		rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		cellText = new TextView(this);
		cellText.setTextColor(getResources().getColor(R.color.colorPrimary));
		cellText.setText("Train No");
		cellText.setTextSize(12);
		cellText.setTypeface(null, Typeface.BOLD);
		rowView.addView(cellText);
		cellText.setPadding(10, 0, 0, 0); 	
		cellText.setOnClickListener(new View.OnClickListener() {                       	
          	 	public void onClick(View v) {
          	 		onClickedRow(v);
	            	}
	        });
		
		stationText = new TextView(this);
		stationText.setTextColor(getResources().getColor(R.color.colorPrimary));
		stationText.setText("Current Location");
		stationText.setTextSize(12);
		stationText.setPadding(20, 0, 0, 0);
		stationText.setTypeface(null, Typeface.BOLD);
		rowView.addView(stationText);
		
		timeText = new TextView(this);
		timeText.setTextColor(getResources().getColor(R.color.colorPrimary));
		timeText.setText("Arrives In");
		timeText.setTextSize(12);
		timeText.setPadding(20, 0, 0, 0);
		timeText.setTypeface(null, Typeface.BOLD);
		rowView.addView(timeText);
		
		showTrainsTable.addView(rowView);
		
		for(int i=0;i < runningTrains.size();i++){
			try {
			rowView = new TableRow(this);
			rowView.setPadding(10, 4, 0, 4);
			// Rows alternate shades: even positions light, odd positions darker.
			if(i%2 == 0) {
				rowView.setBackgroundColor(Color.parseColor("#CFCFCF"));
			}else {
				rowView.setBackgroundColor(Color.parseColor("#ABABAB"));
			}
			rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
					
			cellText = new TextView(this);
			cellText.setTextColor(Color.BLACK);
			cellText.setTextSize(13);
			cellText.setText(runningTrains.get(i).trainNo);

			// The id is the train number so that onClickedRow opens that train's details; a
			// non-numeric number throws, and the catch drops only that row.
			cellText.setId(Integer.parseInt(runningTrains.get(i).trainNo));
			rowView.addView(cellText);
			cellText.setPadding(10, 0, 0, 0); 	
			cellText.setOnClickListener(new View.OnClickListener() {                       	
              	 	public void onClick(View v) {
              	 		onClickedRow(v);
  	            	}
  	        });
			
			stationText = new TextView(this);
			stationText.setTextColor(Color.BLACK);

			stationText.setText(runningTrains.get(i).station);
			stationText.setTextSize(13);
			stationText.setPadding(20, 0, 0, 0);
			rowView.addView(stationText);
			
			timeText = new TextView(this);
			
			timeText.setTextColor(Color.parseColor("#228B22"));
			// Zero minutes, which sumSegmentMinutes gives for a train at or past the boarding
			// station, shows as "Arrived".
			timeText.setText(runningTrains.get(i).minutes > 0 ? runningTrains.get(i).minutes + " Min" : "Arrived");
			timeText.setId(0);
			timeText.setTextSize(13);
			timeText.setPadding(20, 0, 0, 0);
			rowView.addView(timeText);
						
			showTrainsTable.addView(rowView);
			}catch (Exception e) {				
				e.printStackTrace();
			} 					      		     
		}		
	}
	
	
	/**
	 * For each live entry it reads "Station" and "Trainno" and finds the positions of the boarding
	 * station and the train's current station in stationTimes. Entries at stations not on the
	 * resolved route are skipped. Each match becomes a RunningTrain, and it is also upcoming when
	 * its position is at or before the boarding station. Example: boarding at 4 and a train at 2
	 * gives an upcoming train with summed minutes; a train at 6 goes into runningTrains only, with
	 * 0 minutes.
	 */
	private void parseTrains(JSONArray array,boolean upTrain) {
		try {							
			
			for(int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if(object != null)
	        	{
	               if(!object.equals("[]")){	            	  
	            	   try {
		            		
		            		  	RunningTrain train = new RunningTrain();
		            		 	int boardingIndex,currentIndex;
		            		 	// The boarding position is the same for every entry because
		            		 	// stationTimes does not change during this loop.
		            		 	boardingIndex = indexOfStation(fromStation, stationTimes);
		            		 	currentIndex = indexOfStation(object.getString("Station"), stationTimes);  	
		            		 	
		            		 	if(currentIndex != -1 && boardingIndex != -1) {		            		 		
		            		 		train.station = object.getString("Station");
		            		 		train.trainNo = object.getString("Trainno");
		            		 		train.minutes = sumSegmentMinutes(boardingIndex, currentIndex,upTrain);
		            		 		runningTrains.add(train);          
		            		 		if(currentIndex <= boardingIndex){
		            		 			hasUpcomingTrains = true;
		            		 			upcomingTrains.add(train);
		            		 		}
		            		 		}
			   					    		        	           
	               } catch (Exception e) {
					e.printStackTrace();
	               }
	               }
	        	} 
	        }
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Plays the same slide pair used when opening screens from here.
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);	   	 
    }
	
	
	/**
	 * The sender's id is the train number set when the cell was built. It is appended to the base
	 * URL after "/trains/" and also passed as the trainid extra.
	 */
	public void onClickedRow(View sender) {
		   	
		   	Intent intent = new Intent(this, TrainDetails.class);
		   	    
		   	currentUrl = AppUtils.CachedValue.getCachedValue() + "/trains/" + sender.getId();
		   	
	        intent.putExtra("detailsurl", currentUrl);
	        intent.putExtra("trainid", String.valueOf(sender.getId()));
		   	startActivity(intent);
		   	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);	   	
	    }
	 
	 /**
	  * Opens the tracking screen for the train whose number is the image's id.
	  */
	 public void onClickedRowImg(View sender) {
		   	
		   	
		   	Intent intent = new Intent(this, TrackYourTrain.class);
		        	
	        intent.putExtra("trainid", String.valueOf(sender.getId()));
		   	startActivity(intent);
		   	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);	   	
	    }
	 
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the toolbar, reads the route from the intent, chooses where the timetable comes
        // from, starts live refreshing and wires the controls. Any exception inside the try ends
        // setup with nothing logged.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainslist);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Trains List");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupInviteButton();
        
        dialogBuilder = new AlertDialog.Builder(this);
        
        try { 
        	
        	// The base URL is set once from a resource and shared through AppUtils.CachedValue
        	// by every URL built here.
        	if(AppUtils.CachedValue.getCachedValue() == null)
        		AppUtils.CachedValue.setCachedValue(AppUtils.decodeBase64(getResources().getString(R.string.mmtsService)));

	        this.currentUrl = AppUtils.CachedValue.getCachedValue() + "/trains/";        
	        
	        Bundle extras = getIntent().getExtras();
	        serviceUrl = extras.getString("serviceurl");
	        fromStation = extras.getString("fromstation");        
	        toStation = extras.getString("tostation");
	        fromStationId = extras.getString("fromstationid");
	        toStationId = extras.getString("tostationid");
	        fromTime = extras.getString("fromTime");
	        toTime =  extras.getString("toTime");
	        
	        String lastupdated = extras.getString("lastupdated");        
	        
	        // When the screen is opened with only a saved date and no station ids, the route is
	        // restored from the database row saved under that date; a failure leaves the fields
	        // null.
	        if(lastupdated != null && fromStationId == null) {
	        	try {
	        		AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
	        		SavedRoute laststation = db.getTrainByDate(lastupdated);
	        		fromStation = laststation.fromStationName;
	        		toStation = laststation.toStationName;
	        		fromTime = laststation.fromTime;
	        		toTime =  laststation.toTime;
	        		fromStationId = laststation.fromStationId;
	        		toStationId = laststation.toStationId;
	        	}catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        }

	        
	        TextView from = findViewById(R.id.fromstationtxt);
	        from.setText(fromStation);
	        
	        TextView to = findViewById(R.id.tostationtxt);
	        to.setText(toStation);
	        
	        reachTimeText = findViewById(R.id.reachtime);
	        trainNoText = findViewById(R.id.traingno);
	        runningText = findViewById(R.id.txttrainsrunning);
	        showTrainsToggle = findViewById(R.id.txtshowtrainslist);
	        lastUpdatedText = findViewById(R.id.tv_last_updated);
	        currentLocLayout = findViewById(R.id.current_loc_layout);
	        trainsLayout = findViewById(R.id.trains);
	        noTrainsLayout = findViewById(R.id.notrains);
	        trainsRunningLayout = findViewById(R.id.gettrainsrunning);
	        notTrainsFoundLayout = findViewById(R.id.notrainsfound);
	        showTrainsRunningLayout = findViewById(R.id.showtrainsrunning);
	        expandButton = findViewById(R.id.iv_expand_collapse);
	        ImageView swap = findViewById(R.id.swap);
	        // The dialog is shown at once; fetchTrains callbacks or showTrainTable dismiss it.
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setCancelable(true);
	        progressDialog.setMessage("Loading Trains...");
	        progressDialog.show();
	        loadingBar = findViewById(R.id.loading);
	        loadingBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#b80201"), PorterDuff.Mode.MULTIPLY);
	        trainTable = findViewById(R.id.maintable);
			AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
						
			String lastUpdatedAt = db.getLastUpdatedDate(fromStationId,toStationId,fromTime,toTime);
			
			// With a cached copy: stale and online fetches fresh data, stale and offline shows the
			// saved copy, and recent shows the saved copy. Without a cached copy: offline shows
			// the no-network dialog, online fetches.
			if(lastUpdatedAt!= null) {
				if(!AppUtils.isDateRecent(lastUpdatedAt)) {
					if(AppUtils.isNetworkConnected(this)) {
						serviceUrl = AppUtils.CachedValue.getCachedValue() + "/trainsbetween/" + fromStationId + "/" + toStationId + "/" + fromTime + "/" + toTime;
					    fetchTrains(serviceUrl);
					}
					else {
						new LoadSavedTrainsTask().execute();
					}
				}else
					new LoadSavedTrainsTask().execute();
			}
			else {
	        	if(!AppUtils.isNetworkConnected(this)) {
	        		Home.showNoNetworkDialog(this);
	        	} else {    
			        serviceUrl = AppUtils.CachedValue.getCachedValue() + "/trainsbetween/" + fromStationId + "/" + toStationId + "/" + fromTime + "/" + toTime;
			        fetchTrains(serviceUrl);			                
	        	}
	        }
			
			
	        
	        marqueeText = findViewById(R.id.trainsrun);
	        marqueeText.setSelected(true);  
	        								
			// The marquee starts with the cached timestamp; SaveTrainListTask replaces it after a
			// new save.
			if(lastUpdatedAt != null) {
	    		marqueeText.setText("* marked trains won't run on sunday | Timings last updated on : " + lastUpdatedAt +
	    		 " * marked trains won't run on sunday | Timings last updated on : " + lastUpdatedAt);
	    	}
	        showTrainsTable = findViewById(R.id.showtrains);
	        moreTrainsHeader = findViewById(R.id.more_trains_header);
	        
	        refreshExecutor = Executors.newScheduledThreadPool(1);
	        timerExecutor = Executors.newScheduledThreadPool(1);
	        
	        // The initial delay of 0 starts a live fetch at once, then one every 10 seconds.
	        // AsyncTask.execute queues tasks on its default serial executor, so a slow request
	        // delays the next one instead of running alongside it.
	        refreshExecutor.scheduleAtFixedRate(new Runnable() {
				
				@Override
				public void run() {
					// An AsyncTask starts on the main thread: its onPreExecute touches the views.
					runOnUiThread(new Runnable() {
						public void run() {
							fetchTask = new FetchLiveTrainsTask().execute();
						}
					});
				}
			}, 0, 10,TimeUnit.SECONDS);
	        
	     
	        // create bitmap from prev bitmap : passing 90 as the argument  
	        Bitmap src = BitmapFactory.decodeResource(this.getResources(),R.drawable.move_verticalimage);  
	        // The swap icon is made by turning the move_verticalimage bitmap a quarter turn, with
	        // filtering on for smoother scaling.
	        Matrix matrix = new Matrix();  
	        matrix.postRotate(90);  
	        Bitmap swapped = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);  
	        swap.setImageBitmap(swapped);
	        nextTrainText = findViewById(R.id.txtnexttrain);
	        
	        inText = findViewById(R.id.txtIn);
	        locationText = findViewById(R.id.txtlocation);
	        
	        moreTrainsHeader.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleTrainsTable();
				}
			});
	        
	        showTrainsToggle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the running-trains layout and switches the label between "Show" and
					// "Hide".
					if(showTrainsRunningLayout.getVisibility() == View.GONE) {
						showTrainsRunningLayout.setVisibility(View.VISIBLE);
						showTrainsToggle.setText("Hide");
					}else {
						showTrainsRunningLayout.setVisibility(View.GONE);
						showTrainsToggle.setText("Show");
					}
				}
			});
	        	        
	        // Fades in over 100 ms after a 20 ms offset. Because the repeat count is 0, it plays
	        // once and the REVERSE mode never applies.
	        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
	        blinkAnimation.setDuration(100L);
	        blinkAnimation.setStartOffset(20L);
	        blinkAnimation.setRepeatMode(Animation.REVERSE);
	        blinkAnimation.setRepeatCount(0);
	        
	        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate);
	        rotateAnimation.setRepeatCount(Animation.INFINITE);   
	        
	        // Exchanges the station names and ids but not the times, updates both labels, rebuilds
	        // serviceUrl and fetches the reversed timetable. Live tracking follows on its next
	        // tick because resolveDirection reads fromStation and toStation.
	        swap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	try {
                	String temp = fromStation;
                	String tootemp = toStation;
                	String tempstatid = fromStationId;
                	
					 toStation = temp;
                	 fromStation = tootemp;
                	 
                	 from.setText(tootemp);
                	 to.setText(temp);
                	 
                	 fromStationId = toStationId;
                	 toStationId =  tempstatid;
                	 
                	 serviceUrl = AppUtils.CachedValue.getCachedValue() + "/trainsbetween/" + fromStationId + "/" + toStationId + "/" + fromTime + "/" + toTime;                	 
                     
                	 // The dialog is shown again only if it is not already visible, so one dismiss
                	 // clears it.
                	 if(progressDialog != null && !progressDialog.isShowing()) {
                		 progressDialog.setCancelable(true);
                		 progressDialog.setMessage("Loading Trains...");
                		 progressDialog.show();
                	 }
                	 fetchTrains(serviceUrl);
                	}catch (Exception e) {
        				e.printStackTrace();
        			}
                 }
               });
	        
	        LinearLayout rateusLayout = findViewById(R.id.rateus);	
			rateusLayout.setOnClickListener(new View.OnClickListener() {
			 	@Override	
			 public void onClick(View v) {
			  	AppUtils.ShowRateDialog(TrainsList.this);			
			 }	
			});
	    	
    	} catch (Exception e) { 
    	}
    }
	
	/**
	 * Shows or hides the running-trains table and flips the arrow icon to match.
	 */
	private void toggleTrainsTable() {	
		if(showTrainsTable.getVisibility() == View.GONE) {
			showTrainsTable.setVisibility(View.VISIBLE);
			expandButton.setImageResource(R.drawable.arrow_up);
		}
		else {
			showTrainsTable.setVisibility(View.GONE);
			expandButton.setImageResource(R.drawable.arrow_down);
		}
       
	}

	/**
	 * Called from onPostExecute on the main thread. It sorts the collected trains, picks the
	 * nearest upcoming one for the countdown, loads or stores when that sighting was first seen,
	 * and then runs a UI update. runOnUiThread runs the update immediately when it is already on
	 * the main thread.
	 */
	private void updateNextTrain() {
		Runnable uiUpdate;
		
		if(runningTrains != null && runningTrains.size() > 0){
			// Puts the nearest train first, and upcomingTrains.get(0) becomes the countdown subject.
			Collections.sort(upcomingTrains, new Comparator<RunningTrain>()
			{
				@Override
				public int compare(RunningTrain s1, RunningTrain s2)
				{
					return s1.minutes <= s2.minutes ? -1 : 1; // To compare integer values
				}
			});
			
			if(upcomingTrains.size() > 0) {
				RunningTrain rt = upcomingTrains.get(0);				
				// A restart happens when nothing was shown before, or when the nearest train or
				// its station differs from the last one. The same train still at the same station
				// keeps its running countdown.
				if(lastStationName == null || (!rt.station.equals(lastStationName)) || (!rt.trainNo.equals(lastTrainNo)))
				{
					routeChanged = true;
					lastStationName = rt.station;
					lastTrainNo = rt.trainNo;
					
					AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());

					long storedTimestamp = db.getLastUpdatedTime(rt.trainNo,lastStationName);
					
	        		long now = System.currentTimeMillis();
	        		
	        		// 12*60*60*1000 is 43,200,000 ms, or 12 hours. A stored time older than that,
	        		// or none at all, counts as a new sighting stamped now. Otherwise the stored
	        		// time is reused, so reopening the screen continues from the first sighting.
	        		// Example: a sighting stored 10 minutes ago makes the countdown 600 seconds
	        		// shorter than the raw minutes.
	        		if(storedTimestamp == 0 || (now - storedTimestamp) > 12*60*60*1000) {
	        			lastUpdatedTime = now;
	        			db.insertLastUpdated(rt.trainNo, lastStationName, now);
	        		}
	        		else {
	        			lastUpdatedTime = storedTimestamp;
	        		}
				}
			}
				
			
			// Sorted by minutes so the table lists the nearest trains first; trains showing
			// "Arrived" have 0 minutes and come at the top.
			Collections.sort(runningTrains, new Comparator<RunningTrain>()
			{
				@Override
				public int compare(RunningTrain s1, RunningTrain s2)
				{
					return s1.minutes <= s2.minutes ? -1 : 1; // To compare integer values
				}
			});
			
			uiUpdate = new Runnable() {
				
				@Override
				public void run() {
					LinearLayout timerLayout = findViewById(R.id.timer_layout);
					TextView timerMsg = findViewById(R.id.tv_timer_msg);
					
					if(hasUpcomingTrains && upcomingTrains.size() > 0) {
						RunningTrain timerTrain = upcomingTrains.get(0);
						// The "Last Updated" label is refreshed on every update, even when the
						// countdown is not restarted.
						lastUpdatedText.setText(Html.fromHtml("Last Updated : <font color=#b80201>" + formatLastUpdated()+ "</font>"));
						if(routeChanged) {
													
							// The old schedule is cancelled first so that two timers never lower
							// remainingSeconds together.
							if(timerFuture != null) {
								timerFuture.cancel(true);
							}
							
							timerMsg.setVisibility(View.GONE);
							timerLayout.setVisibility(View.VISIBLE);
							
							currentLocation = timerTrain.station;
							arrivalMinutes = timerTrain.minutes;
							trainNo = timerTrain.trainNo;
							
							// Seconds left are the route minutes minus the time since the
							// sighting. Example: 5 minutes seen 90 seconds ago gives 300 - 90 =
							// 210, shown as 00:03:30.
							remainingSeconds = (arrivalMinutes * 60);
							long elapsedSeconds = (System.currentTimeMillis() - lastUpdatedTime) / 1000;
							remainingSeconds -= (int) elapsedSeconds;
							
							if(remainingSeconds < 0) {
								remainingSeconds = arrivalMinutes;
							}
							
							locationText.setText(Html.fromHtml("Current Location : <font color=#b80201>" + currentLocation+ "</font>"));
							
							// Above 60 seconds the value is shown as hours, minutes and seconds;
							// from 1 to 59 it shows 00:01:00; at 0 it shows all zeros.
							if(remainingSeconds > 60) {
								int hours = remainingSeconds / 3600;
								int minutes = (remainingSeconds % 3600) / 60;
								int seconds = remainingSeconds % 60;								
								reachTimeText.setText(String.format("%02d:%02d:%02d", hours,minutes,seconds));
							}
							else if(remainingSeconds == 0) {
								reachTimeText.setText(String.format("%02d:%02d:%02d", 0,0,0));
							}
							else if(remainingSeconds > 0 && remainingSeconds < 60) {
								reachTimeText.setText(String.format("%02d:%02d:%02d", 0,1,0));
							}
							
							reachTimeText.startAnimation(blinkAnimation);
							trainNoText.setText(trainNo);
							routeChanged = false;
							
							// tickCountdown runs on the timerExecutor thread every second,
							// starting at once, so the first tick redraws the value just set.
							timerFuture = timerExecutor.scheduleAtFixedRate(new Runnable() {							
								@Override
								public void run() {	
									tickCountdown();																		
								}
							},0,1, TimeUnit.SECONDS);
						}
						
					}else {
						// With no train before the boarding station, the countdown is replaced by
						// a message naming that station.
						timerLayout.setVisibility(View.GONE);
						timerMsg.setVisibility(View.VISIBLE);
						// The message begins with "-", and appendSadEmoji covers that first
						// character with the emoji image.
						timerMsg.setText(appendSadEmoji(getApplicationContext(),Html.fromHtml("-  All trains running on this route have already crossed your boarding point <b>" + fromStation + "</b>.")));
					}
					
					trainsLayout.setVisibility(View.VISIBLE);
					noTrainsLayout.setVisibility(View.GONE);
					nextTrainText.setVisibility(View.VISIBLE);
					inText.setVisibility(View.VISIBLE);
					currentLocLayout.setVisibility(View.VISIBLE);
					
					showRunningTable();
									
					if(runningTrains.size() > 0) {
						trainsRunningLayout.setVisibility(View.VISIBLE);	
					}else {
						trainsRunningLayout.setVisibility(View.GONE);
					}

					Log.d("station1", currentLocation + " " + arrivalMinutes);
				}
			};
		}else {
			// With no running trains only the no-trains layout is revealed; the other layouts keep
			// their current visibility.
			uiUpdate = new Runnable() {
				
				@Override
				public void run() {
					noTrainsLayout.setVisibility(View.VISIBLE);
				}
			};
		}
		
		runOnUiThread(uiUpdate);
	}

	/**
	 * Runs on the timerExecutor thread. From 60 seconds upward it splits the value into hours,
	 * minutes and seconds, posts the text to the main thread and lowers the count by one. Example:
	 * 3725 shows 01:02:05. Below 60 it cancels its own schedule, so the display keeps its last
	 * value, such as 00:01:00.
	 */
	private void tickCountdown() {
		
		if (remainingSeconds >= 60) {
		    // Copied into locals before posting so the main-thread runnable shows the value from
		    // this tick even after remainingSeconds is lowered.
		    int hours    = remainingSeconds / 3600;
		    int minutes  = (remainingSeconds % 3600) / 60;
		    int seconds  = remainingSeconds % 60;
		    
		    runOnUiThread(new Runnable() {

				@Override
				public void run() {
					reachTimeText.setText(String.format("%02d:%02d:%02d", hours,minutes,seconds));
				}
		    });
		    
		    remainingSeconds--;
		} else {
		    timerFuture.cancel(true);
		}
		
				
	}

	public Spannable appendSadEmoji(Context context, Spanned text) {
	    // The image span covers only the character at position 0, replacing it on screen; the text
	    // must not be empty for setSpan to accept that range.
	    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
	    ssb.setSpan(new ImageSpan(context, R.drawable.sad_emoji), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    return ssb;
	}
	
	/**
	 * Returns the position of a station in the map's iteration order, or -1 if it is absent. It
	 * uses the same two spelling substitutions and the same whitespace- and case-insensitive
	 * comparison as resolveDirection, so positions agree with the indices found there.
	 */
	private int indexOfStation(String station,LinkedHashMap<String, Integer> times) {
		int i= 0;
		if(station.equalsIgnoreCase("Lingampalli"))
			 station = "Lingampally";
		
		if(station.equalsIgnoreCase("Hafeezpet"))
			station = "Hafizpet";
		
		for(Map.Entry<String, Integer> entry : times.entrySet()) {
		    String key = entry.getKey();
		    
		    if(station.replaceAll("\\s","").equalsIgnoreCase(key.replaceAll("\\s",""))) {
		    	return i;		    	
		    }
	        i++;
		}
		return -1;
	}

	// Sums the segment minutes between the train's current station and the boarding station
	int sumSegmentMinutes(int boardingStationIndex,int nextStationIndex,boolean currentDirection) {
		segmentMinutes = 0;
		
		// Values are read by position so the indices from indexOfStation can address them
		// directly.
		Object[] stationValues = stationTimes.values().toArray();
		
		if(boardingStationIndex == nextStationIndex)
		{
			segmentMinutes = 0;
			return 0;
		}
		else {
			// Not reversed: it sums the values after the current station up to and including the
			// boarding station. Reversed: it sums from the current station up to the one before
			// boarding. Example with values [0,3,4,5], current 1 and boarding 3: forward gives
			// 4+5=9, reversed gives 3+4=7. A train past boarding makes start exceed end, so the
			// sum is 0.
			int startIndex = currentDirection ? nextStationIndex : nextStationIndex + 1;
			int endIndex = currentDirection ? boardingStationIndex - 1 : boardingStationIndex;
		
			for(int i= startIndex;i <= endIndex ;i++) {					
					segmentMinutes = segmentMinutes + Integer.parseInt(stationValues[i].toString());
			}	
		}
		
		return segmentMinutes;
	}
	
	/**
	 * One live refresh: it resets the shared per-refresh state, downloads the live feed on a
	 * worker thread, and in onPostExecute matches it against the four route descriptions before
	 * updating the screen.
	 */
	private class FetchLiveTrainsTask extends AsyncTask<Void, Void, String> {
	
		@Override
		protected String doInBackground(Void... params) {
			try{
				// The reset happens before the download so that trains from the previous refresh
				// never mix with this one.
				currentLocation = null;
				previousLocation = null;
				trainNo = null;
				trainIdValue = null;
				segmentMinutes = 0;
				arrivalMinutes = 0;
				noTrainsFound = true;
				runningTrains = new ArrayList<RunningTrain>();
				upcomingTrains.clear();
				hasUpcomingTrains = false;
				
				// The worker thread cannot touch views, so the loading indicator is shown through
				// the main thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingBar.setVisibility(View.VISIBLE);	 
						runningText.setVisibility(View.VISIBLE);
					}
				});

				JsonFetcher jsonFetcher = new JsonFetcher();
				JsonFetcher.HttpResponse fetchResult = jsonFetcher.requestWithRetry(AppUtils.mmtsLiveUrl, 0);

				// A missing reply shows a toast and returns null; onPostExecute then only hides
				// the loading indicators.
				if (fetchResult == null || fetchResult.body == null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TrainsList.this,
									"Problem in getting Live trains.",
									Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}

				return fetchResult.body;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String liveJson) {	
			// The first result ends the infinite pulse started in onPreExecute.
			if(firstLoad) {
				reachTimeText.clearAnimation();
				firstLoad = false;
			}
			if(liveJson !=null && liveJson.trim() != "")
			{			
				// Each of the four route descriptions is resolved and then parsed straight away,
				// because the next resolveDirection call replaces stationTimes and
				// reversedDirection. A station pair lying on more than one route collects trains
				// from each route into the same lists.
				if(fromStation != null && toStation != null){
					JSONArray route;
					try {
						 route = new JSONArray(AppUtils.routeFromFalaknumaJson);			
						AppUtils.RouteCode fromFalak = resolveDirection(route,AppUtils.RouteCode.FL,AppUtils.RouteCode.LF);
						
						if(fromFalak != null)
							parseDirectionTrains(liveJson,fromFalak.toString(), reversedDirection);
						
						route = new JSONArray(AppUtils.routeFromFalaknumaAltJson);
						AppUtils.RouteCode fromFalakAlt = resolveDirection(route,AppUtils.RouteCode.FH,AppUtils.RouteCode.HF);
						if(fromFalakAlt != null)
							parseDirectionTrains(liveJson,fromFalakAlt.toString(), reversedDirection);
						
						route = new JSONArray(AppUtils.routeFromLingampallyJson);
						AppUtils.RouteCode fromLingampally = resolveDirection(route,AppUtils.RouteCode.LH,AppUtils.RouteCode.HL);
						if(fromLingampally != null)
							parseDirectionTrains(liveJson,fromLingampally.toString(), reversedDirection);

						route = new JSONArray(AppUtils.routeFromSecunderabadJson);
						AppUtils.RouteCode fromSecunderabad = resolveDirection(route,AppUtils.RouteCode.SL,AppUtils.RouteCode.LS);
						if(fromSecunderabad != null)
							parseDirectionTrains(liveJson,fromSecunderabad.toString(), reversedDirection);
						
						// No route array matched, so the timetable area is replaced by the
						// no-trains layout.
						if(noTrainsFound) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									noTrainsLayout.setVisibility(View.VISIBLE);	
									trainsLayout.setVisibility(View.GONE);
								}
							});
							
						} else {
							updateNextTrain();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}	
				
				
	        } 
			// The indicators are hidden on every outcome, including a failed download.
			loadingBar.setVisibility(View.GONE);	 
			runningText.setVisibility(View.GONE);
		}

		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();

	        // Only before the first result does the countdown field pulse without end, showing
	        // that live data is still loading.
	        if(firstLoad) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
		        anim.setDuration(300L);
		        anim.setStartOffset(20L);
		        anim.setRepeatMode(Animation.REVERSE);
		        anim.setRepeatCount(Animation.INFINITE);
		        
		        reachTimeText.startAnimation(anim);			
			}
	    }
				
	}
	
	/**
	 * One live sighting: the train's current station, its number, and the summed minutes to the
	 * boarding station, which is 0 when it is at or past it.
	 */
	class RunningTrain {		
        String station;
        String trainNo;
        int minutes;            
	}
	
	      				    	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Makes the refresh button from the shared toolbar menu visible on this screen.
        menu.findItem(R.id.btn_refresh).setVisible(true);
        return true;
    }
	
	@Override
	public void onDestroy() {
		// onPause already stopped refreshExecutor; this dismisses the dialog before the window
		// goes away, cancels the last live fetch, and stops the countdown thread.
		super.onDestroy();
		
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if(fetchTask != null) {
				fetchTask.cancel(true);
			}

			if(timerExecutor != null) {
				timerExecutor.shutdownNow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.btn_refresh) {
			// userRefreshing blocks further presses until fetchTrains finishes. forceRefresh makes
			// showTrainTable save the fresh list even if the cache is recent.
			if(!userRefreshing) {
				// When offline the press only shows an alert and leaves the flags unset, so the
				// next press can try again.
				if (!AppUtils.isNetworkConnected(getApplicationContext())) {
					AppUtils.showNetworkAlert(this);
					return true;
				} else {
					// The dialog is dismissed by the fetchTrains callbacks or by showTrainTable.
					progressDialog.show();
					userRefreshing = true;
					forceRefresh = true;
					serviceUrl = AppUtils.CachedValue.getCachedValue() + "/trainsbetween/" + fromStationId + "/" + toStationId + "/" + fromTime + "/" + toTime;
					fetchTrains(serviceUrl);
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
    }			
	
	@Override
	public void onPause(){
		// Stops scheduling live refreshes while the screen is not in front.
		try {
			if(refreshExecutor !=null && !refreshExecutor.isShutdown()) {
				refreshExecutor.shutdownNow();
			}		
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume(){		
		
		try {
	        // The scheduler is rebuilt only after a shutdown, so the first onResume right after
	        // onCreate does not start a second schedule.
	        if(refreshExecutor != null && refreshExecutor.isShutdown()) {
	        	refreshExecutor = Executors.newScheduledThreadPool(1);
	        	refreshExecutor.scheduleAtFixedRate(new Runnable() {
					
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								fetchTask = new FetchLiveTrainsTask().execute();
							}
						});
					}
				}, 0, 10,TimeUnit.SECONDS);		
	        }	        
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onResume();
	}


	 /**
	  * Gives the time since lastUpdatedTime: under one minute returns "Just Now", otherwise whole
	  * minutes with the singular or plural word. Example: 150,000 ms gives "2 mins ago".
	  */
	 private String formatLastUpdated() {
		long timePassed = System.currentTimeMillis() - lastUpdatedTime;
		String timePassedStr = "Just Now";
		
		if(timePassed >= 60 * 1000) {		
			int minutes = (int)timePassed / (60 * 1000);
			String finalStr = minutes > 1 ? " mins ago" : " min ago";
			timePassedStr = minutes + finalStr;
		}
		
		return timePassedStr;
		
	}
	    	 
}
