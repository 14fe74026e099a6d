/*
 * Shows the trains that leave one origin station for four fixed destinations within the next two
 * hours, with one table per destination. onCreate reads the origin id, builds the two time bounds
 * and starts StationLoadTask, which reads the saved station list so that each destination id can
 * be looked up by name. fetchTrains then chains four requests in order (Lingampalli, Hyderabad,
 * Secunderabad, Falaknuma), each started from the previous one's success callback, and each reply
 * is parsed into its list and drawn as rows. The loading dialog stays up across the whole chain,
 * and tapping a train name opens TrainDetails for that train.
 */
package com.evtator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evtator.AppUtils.CachedValue;

public class TrainsTowards extends BaseActivity 
{
	/**
	 * Evaluated when the activity object is built, which may be before CachedValue is filled;
	 * string concatenation then gives "null/trainsbetween/". Every fetch rebuilds this with the
	 * full route first, so the starting value is never requested.
	 */
	String betweenUrl = CachedValue.getCachedValue() +"/trainsbetween/";
	/**
	 * Set again in onCreate once CachedValue holds the service base URL; a train's numeric id is
	 * appended on click.
	 */
	String trainsUrl = CachedValue.getCachedValue() +"/trains/";
	/**
	 * Time bounds are the hour followed by a two-digit minute, with no separator and no padding of
	 * the hour: 14:07 gives "1407" and 9:05 gives "905".
	 */
	String currentTime,twoHoursLaterTime;
    /**
     * Per-destination results: the parsers only append to these lists and then draw the whole list
     * into the matching table.
     */
    List<TrainInfo> lingampalliTrains = new ArrayList<TrainInfo>(),hyderabadTrains= new ArrayList<TrainInfo>();
    List<TrainInfo> secunderabadTrains = new ArrayList<TrainInfo>(),falaknumaTrains= new ArrayList<TrainInfo>();
	/**
	 * Replaced by StationLoadTask on a worker thread and read on the UI thread after
	 * onPostExecute, where destination names are turned into ids.
	 */
	List<StationInfo> stations = new ArrayList<StationInfo>();

	/**
	 * Origin id from the "stationId" Intent extra; it is placed in every trainsbetween URL as it
	 * stands, even when it is null.
	 */
	String stationId;
	int destinationId=0;
    TableLayout lingampalliTable,hyderabadTable,secunderabadTable,falaknumaTable;
	/**
	 * Scratch references shared by showNoTrains and populateTable; they point only at the most
	 * recently built row and views.
	 */
	TableRow currentRow;
	TextView trainNameView,startTimeView,stopTimeView;
	String prefix="";
	int suffix=0;
	AppUtils apiHelper = new AppUtils();
	/**
	 * Shown in onCreate and dismissed when the station load finds nothing, when a request fails or
	 * a reply cannot be read, or after the fourth step.
	 */
	ProgressDialog loadingDialog;
	Toolbar toolbar;
	/**
	 * One builder is shared by the Lingampalli and Secunderabad parsers; setMessage replaces the
	 * previous text, and each show call creates and opens a new dialog.
	 */
	AlertDialog.Builder alertBuilder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainstowards);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        toolbar.setTitle("Trains Towards");
        
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setupInviteButton();
        
		alertBuilder = new AlertDialog.Builder(TrainsTowards.this);
		
		// getExtras returns null when the Intent has no extras, so the call throws and the empty
		// catch leaves stationId null.
		try
		{
			Bundle extras = getIntent().getExtras();
			stationId = extras.getString("stationId");
		}
		catch(Exception exception)
		{
			
		}
		
        Date now = new Date();
        Date twoHoursLater;
        Calendar calendar = Calendar.getInstance();
        
        // Only the minute is padded to two digits: at 14:07 the minute 7 is below 10, so the
        // string is "14" + "0" + "7" = "1407"; at 14:25 it is "1425".
        if (calendar.get(Calendar.MINUTE)<10)
        	currentTime =""+calendar.get(Calendar.HOUR_OF_DAY)+"0"+ calendar.get(Calendar.MINUTE);
		else
        	currentTime =""+calendar.get(Calendar.HOUR_OF_DAY)+ calendar.get(Calendar.MINUTE);
		// 2 * 60 * 60 * 1000 = 7,200,000 ms, or two hours ahead. Near midnight this wraps to the
		// next day, so at 23:30 the lower bound is "2330" and the upper bound is "130".
		twoHoursLater = new Date(now.getTime() + 2* (60 * 60 * 1000));
		
		// Date's hour and minute getters read the default time zone, as the Calendar above does,
		// and the same minute padding applies.
		if (twoHoursLater.getMinutes()<10)
			twoHoursLaterTime = ""+twoHoursLater.getHours()+"0"+twoHoursLater.getMinutes();
		else
			twoHoursLaterTime = ""+twoHoursLater.getHours()+twoHoursLater.getMinutes();
		
		loadingDialog = new ProgressDialog(TrainsTowards.this);
	    // Cancelable, so the user can close the dialog with back; the load and the fetch chain
	    // keep running and still fill the tables.
	    loadingDialog.setCancelable(true);
	    loadingDialog.setMessage("Loading stations ...");
	    loadingDialog.show();
	    
	    // The base URL must be in place before trainsUrl and any trainsbetween URL are built; when
	    // none is cached it is decoded from the mmtsService string resource and stored.
	    if (CachedValue.getCachedValue()==null)
        	CachedValue.setCachedValue(AppUtils.decodeBase64(getResources().getString(R.string.mmtsService)));
	    trainsUrl = CachedValue.getCachedValue() +"/trains/";
	    
	    // Train fetches start only after this task finishes, because each destination id comes
	    // from the station list it loads.
	    new StationLoadTask().execute();
	}

	/**
	 * Reads the station list saved in the app's files directory into stations. It returns null in
	 * every case, so success is judged by the list and not by the result.
	 */
	private class StationLoadTask extends AsyncTask<Void, Void, String> 
    {
        // Reads the saved station list on a worker thread.
        protected String doInBackground(Void... voids)
        {
        	String stationsJson;
            try {
                File filePath = new File(getFilesDir().getPath().toString() + "/Stations123.txt");
                // When the file is missing, stations keeps its earlier value, which on a first run
                // is the empty list from the field, so no trains are fetched.
                if (filePath.exists()) 
                {
                    stationsJson = apiHelper.readFirstLine(getFilesDir().getPath().toString() + "/Stations123.txt");
                    stations = new ArrayList<StationInfo>();
                    // Expected shape: an object whose "Stations" array holds objects with
                    // StationName, StationId, Latitude and Longitude; the whole JSON must sit on
                    // the file's first line.
                    JSONArray stationarray = new JSONObject(stationsJson).getJSONArray("Stations");
                    for (int i=0;i<stationarray.length(); i++) 
                    {
                        StationInfo station = new StationInfo();
                        JSONObject stationObject = (JSONObject) stationarray.get(i);
                        station.name = stationObject.get("StationName").toString();
                        // StationId goes through toString before parsing, so both 7 and "7" give
                        // 7. A non-numeric id throws into the catch, and stations keeps only the
                        // entries read before it.
                        station.id = Integer.valueOf(stationObject.get("StationId").toString());
                        station.latitude = stationObject.get("Latitude").toString();
                        station.longitude = stationObject.get("Longitude").toString();
                        stations.add(station);
                        
                    }
                }
                
            } catch (Exception exception)
            {
                exception.printStackTrace();
            }
        
	        return null;
	    }

		@Override
		protected void onPostExecute(String result)
		{
			onStationsLoaded(result);
		}

		protected void onStationsLoaded(String result)
		{
			// With no stations nothing is fetched: the dialog closes and all four tables stay
			// empty, without even a "No Trains Found" row.
			if (stations==null || stations.size() == 0)
			{
				if (loadingDialog!=null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				return;
			}

			destinationId = apiHelper.getStationIdByName("Lingampalli",stations);

	    	// With origin 12, destination 7 and a 14:07 start, this gives base +
	    	// "/trainsbetween/12/7/1407/1607".
	    	betweenUrl =CachedValue.getCachedValue() + "/trainsbetween/"+stationId+"/"+destinationId+"/"+currentTime+"/"+twoHoursLaterTime;
	    	fetchTrains(betweenUrl,1);
	    }
	}
    
    // Loads the trains for one destination and then requests the next one (types 1 to 4).
    private void fetchTrains(String url, final int type)
    {
    	JsonFetcher jsonFetcher = new JsonFetcher();
    	jsonFetcher.fetch(url, new JsonFetcher.FetchCallback() {  	
    		
    		@Override
    	     public void onSuccess(String result) 
    		{
    			try
    			{
    				// A body that is not a JSON array throws into the catch below, which stops the
    				// chain at this step and closes the dialog, as onFailure does.
    				JSONArray trains = new JSONArray(result);
    				// An empty array still moves the chain on: the table gets a single "No Trains
    				// Found" row and the next destination is requested.
    				if (type==1)
    				{
    					if (trains==null || trains.length()<=0)
    					{
    						lingampalliTable = (TableLayout) findViewById(R.id.tbl1traintowards);
    						showNoTrains(lingampalliTable);
    					}
    					else
    						parseLingampalliTrains(trains);
    					
    					// The next destination is looked up in the same station list and reuses
    					// the same origin and time bounds.
    					destinationId = apiHelper.getStationIdByName("Hyderabad",stations);
    	        		betweenUrl = CachedValue.getCachedValue() + "/trainsbetween/"+stationId+"/"+destinationId+"/"+currentTime+"/"+twoHoursLaterTime;
    	        		
    	        		fetchTrains(betweenUrl,2);
    				}
    				else if (type ==2)
					{
    					if (trains==null || trains.length()<=0)
    					{
    						hyderabadTable = (TableLayout) findViewById(R.id.tbl2traintowards);
        					showNoTrains(hyderabadTable);
    					}
    					else
    						parseHyderabadTrains(trains);
    					
    					destinationId = apiHelper.getStationIdByName("Secunderabad",stations);
	            		betweenUrl = CachedValue.getCachedValue() + "/trainsbetween/"+stationId+"/"+destinationId+"/"+currentTime+"/"+twoHoursLaterTime;
	            		
	            		fetchTrains(betweenUrl,3);
					}
    				else if (type ==3)
					{
    					if (trains==null || trains.length()<=0)
    					{
    						secunderabadTable = (TableLayout) findViewById(R.id.tbl3traintowards);
    						showNoTrains(secunderabadTable);
    					}
    					else
    						parseSecunderabadTrains(trains);
    					
    					destinationId = apiHelper.getStationIdByName("Falaknuma",stations);
	            		betweenUrl = CachedValue.getCachedValue() + "/trainsbetween/"+stationId+"/"+destinationId+"/"+currentTime+"/"+twoHoursLaterTime;
	            		
	            		fetchTrains(betweenUrl,4);
					}
    				else if (type ==4)
					{
    					if (trains==null || trains.length()<=0)
    					{
    						falaknumaTable = (TableLayout) findViewById(R.id.tbl4traintowards);
        					showNoTrains(falaknumaTable);
    					}
    					else
    						parseFalaknumaTrains(trains);
    					
    					// Last step: apart from a failure or an unreadable reply, the dialog closes only here.
    					if (loadingDialog!=null && loadingDialog.isShowing())
        					loadingDialog.dismiss();
					}
    			}
    			catch(Exception exception)
    			{
    				// Exceptions that the parse methods do not catch themselves also land here,
    				// and no later step is requested.
    				exception.printStackTrace();
    				if (loadingDialog!=null && loadingDialog.isShowing())
    					loadingDialog.dismiss();
    			}
    	     }

			// A failed request closes the dialog and ends the chain; the tables for this step and
			// every later step get no rows.
			@Override
    	     public void onFailure(String message)
			 {
    			if (loadingDialog!=null && loadingDialog.isShowing())
    				loadingDialog.dismiss();
    	     }  		
    	});
    }
    
    public void showNoTrains(TableLayout table)
    {
    	try
    	{
    		currentRow = new TableRow(this);
    		currentRow.setPadding(5, 10, 5, 5);
    		currentRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    		
    		trainNameView = new TextView(this);
    		trainNameView.setTextColor(Color.parseColor("#020203"));
    		trainNameView.setText("No Trains Found");
    		trainNameView.setGravity(Gravity.CENTER_HORIZONTAL);
    		currentRow.addView(trainNameView);
    
    		
    		table.addView(currentRow);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * For each train, appends a row holding the name, the start time in green and the stop time in
     * red, followed by a one-pixel gray divider; rows already in the table stay in place.
     */
    public void populateTable(String topText, List<TrainInfo> trains, TableLayout table)
    {
    	try
    	{
    		for(int i = 0; i<trains.size();i++)
    		{
    			currentRow = new TableRow(this);
    			currentRow.setPadding(10, 5, 0, 0 );
    			// Row ids are list indexes, so they restart from 0 in each table; clicks use the
    			// name view's id, not this one.
    			currentRow.setId(i);
    			currentRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    			
    			trainNameView = new TextView(this);
    			trainNameView.setTextColor(Color.parseColor("#020203"));
    			trainNameView.setText(trains.get(i).trainName);
    			// The train name must be numeric because it becomes the view id that
    			// openTrainDetails turns into a train id: "12345" gives 12345 and "0123" gives 123.
    			// A non-numeric name throws, and the outer catch stops adding the remaining rows.
    			trainNameView.setId(Integer.parseInt(trains.get(i).trainName));
    			currentRow.addView(trainNameView);
    			
    			trainNameView.setClickable(true);
    			trainNameView.setPadding(10, 0, 0, 0 );
    			
    			// Only the train-name view is clickable, and the listener passes that view, whose
    			// id holds the train number.
    			trainNameView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v){
                        openTrainDetails(v);
                    }
                });
    
    			
    			startTimeView = new TextView(this);
    			startTimeView.setTextColor(Color.parseColor("#07AD33"));
    			startTimeView.setText(trains.get(i).startTime);
    			startTimeView.setPadding(20, 0, 0, 0 );
    			currentRow.addView(startTimeView);
    			
    			stopTimeView = new TextView(this);
    			stopTimeView.setTextColor(Color.parseColor("#D9075B"));
    			stopTimeView.setText(trains.get(i).stopTime);
    			stopTimeView.setPadding(20, 0, 0, 0 );
    			currentRow.addView(stopTimeView);
    			
    			
    			View l = new View(this);
    			l.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, 1));
    			l.setBackgroundColor(Color.parseColor("#808080"));
    			
    			table.addView(currentRow);
    			table.addView(l);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Appends each parsed train to lingampalliTrains and draws the whole list into tbl1traintowards;
     * a malformed entry shows its message in an alert and is skipped.
     */
    public void parseLingampalliTrains(JSONArray trains)
    {
		if (trains.equals("[]"))
            return;
        else 
        {
            // getString throws JSONException when a key is missing, so one bad entry is skipped
            // while the others are still added.
            for (int i=0; i<trains.length(); i++)
            {
                try
                {
                    JSONObject trainobj = trains.getJSONObject(i);
                    TrainInfo train = new TrainInfo();
                    train.trainName = trainobj.getString("trainname");
                    train.startStation  = trainobj.getString("startstation");
                    train.stopStation   = trainobj.getString("stopstation");
                    train.startTime     = trainobj.getString("starttime");
                    train.stopTime      = trainobj.getString("stoptime");
                    train.runsOnWeekend  = trainobj.getString("runsonweekend");
                    
            		lingampalliTrains.add(train);
                } 
                catch (JSONException e) 
                {
                	// Each malformed entry calls show again, so three bad entries open three
                	// alerts.
                	alertBuilder.setMessage(e.getMessage());
                	alertBuilder.show();
                }
            }
        }
        	
        // The table is drawn even when every entry failed, in which case it gets no rows.
        lingampalliTable = (TableLayout) findViewById(R.id.tbl1traintowards);
        populateTable(prefix, lingampalliTrains, lingampalliTable);
    }
    
    /**
     * Works like the Lingampalli parser but fills tbl2traintowards; malformed entries are skipped
     * silently, and any other exception skips drawing.
     */
    public void parseHyderabadTrains(JSONArray trains)
    {
    	try
    	{
    		if (trains.equals("[]"))
	            return;
	        else 
	        {
	            for (int i=0; i<trains.length(); i++)
	            {
	                try
	                {
	                    JSONObject trainobj = trains.getJSONObject(i);
	                    TrainInfo train = new TrainInfo();
	                    train.trainName = trainobj.getString("trainname");
	                    train.startStation  = trainobj.getString("startstation");
	                    train.stopStation   = trainobj.getString("stopstation");
	                    train.startTime     = trainobj.getString("starttime");
	                    train.stopTime      = trainobj.getString("stoptime");
	                    train.runsOnWeekend  = trainobj.getString("runsonweekend");
	                    
	            		hyderabadTrains.add(train);
	                } 
	                catch (JSONException e) 
	                {
	                }
	            }
	        }
	        	
	        	hyderabadTable = (TableLayout) findViewById(R.id.tbl2traintowards);
		        populateTable(prefix, hyderabadTrains, hyderabadTable);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fills tbl3traintowards; as in the Lingampalli parser, each malformed entry raises an alert.
     */
    public void parseSecunderabadTrains(JSONArray trains)
    {
    	try
    	{
    		for (int i=0; i<trains.length(); i++)
	        {
	        	try
	            {
	        		JSONObject trainobj = trains.getJSONObject(i);
		            TrainInfo train = new TrainInfo();
		            train.trainName = trainobj.getString("trainname");
		            train.startStation  = trainobj.getString("startstation");
		            train.stopStation   = trainobj.getString("stopstation");
		            train.startTime     = trainobj.getString("starttime");
		            train.stopTime      = trainobj.getString("stoptime");
		            train.runsOnWeekend  = trainobj.getString("runsonweekend");
		            
	        		secunderabadTrains.add(train);
	            } 
	            catch (JSONException e) 
	            {
	            	alertBuilder.setMessage(e.getMessage());
	            	alertBuilder.show();
	            }
	        }
	        
	        secunderabadTable = (TableLayout) findViewById(R.id.tbl3traintowards);
	        populateTable(prefix, secunderabadTrains, secunderabadTable);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fills tbl4traintowards the same way; a malformed entry is only logged, and any other
     * exception skips drawing.
     */
    public void parseFalaknumaTrains(JSONArray trains)
    {
    	try
    	{
    		for (int i=0; i<trains.length(); i++)
	        {
	        	try
	            {
	        		JSONObject trainobj = trains.getJSONObject(i);
		            TrainInfo train = new TrainInfo();
		            train.trainName = trainobj.getString("trainname");
		            train.startStation  = trainobj.getString("startstation");
		            train.stopStation   = trainobj.getString("stopstation");
		            train.startTime     = trainobj.getString("starttime");
		            train.stopTime      = trainobj.getString("stoptime");
		            train.runsOnWeekend  = trainobj.getString("runsonweekend");
		            
	        		falaknumaTrains.add(train);
	            } 
	            catch (JSONException e) 
	            {
	            	e.printStackTrace();
	            }
	        }
	        
	        falaknumaTable = (TableLayout) findViewById(R.id.tbl4traintowards);
	        populateTable(prefix, falaknumaTrains, falaknumaTable);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * v is a train-name view from populateTable, whose id is the numeric train name: id 12345
     * sends detailsurl base + "/trains/12345" and trainid "12345".
     */
    public void openTrainDetails(View v)
	{
        Intent intent  = new Intent(this,TrainDetails.class);
        intent.putExtra("detailsurl",trainsUrl+v.getId());
        intent.putExtra("trainid",String.valueOf(v.getId()));
        startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);    
	}
    
	/**
	 * Closes a dialog that is still showing when the activity goes away mid-load, so the window is
	 * not left attached to a destroyed activity.
	 */
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	try
        {
    		if (loadingDialog!=null && loadingDialog.isShowing())
    			loadingDialog.dismiss();
        }
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	
}
