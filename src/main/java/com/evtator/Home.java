/*
 * Main screen of the app: a toolbar and a navigation drawer whose menu items and header buttons
 * route to feature screens, a store link, the rate dialog or the invite flow. Screens that need
 * the network check connectivity first and otherwise show a dialog offering the wireless settings.
 * onCreate also stores a decoded service value in AppUtils.CachedValue, asks CyveRia for
 * word-of-mouth campaigns and checks referral attribution for users not yet marked existing. While
 * no newer version is stored, a background task reads the store listing and saves any newer
 * version under "NewVersion" in the "MMTS_PostData" preferences, so later launches skip the check.
 */
package com.evtator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.cyveria.CyveRia;
import com.cyveria.CampaignDetail;
import com.cyveria.Constants;
import com.cyveria.appviralityui.Utils;
import com.cyveria.appviralityui.activities.WelcomeScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Home extends BaseActivity {
	
	private DrawerLayout drawerLayout;
	private NavigationView navigationView; 
	/**
	 * Keeps the toolbar's hamburger icon in step with the drawer's open or closed state.
	 */
	ActionBarDrawerToggle drawerToggle;
	Toolbar toolbar;
	
	Handler handler;
	Context context;
	AppUtils helper = new AppUtils();
	/**
	 * Set in onCreate; prefsEditor is shared with checkLatestVersion, which writes from a
	 * background thread.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * CyveRia instance used for campaigns and referral attribution; set in onCreate before
	 * checkReferrer can run.
	 */
	CyveRia cyveRia2;
	
	String mmtsService;

	// Turns a dotted version string into a comparable number, two decimal digits per part
	private static long parseVersion(String str)
    {
        // Recursive: the text after the last dot is the lowest part, and everything before it is
        // parsed again and shifted by 100; e.g. "1.2.3" gives (1*100+2)*100+3 = 10203. Results
        // order correctly only while each part after the first is below 100. Non-numeric parts
        // make Long.valueOf throw NumberFormatException.
        str = str.trim();
        if (str.contains("."))
        {
            int i = str.lastIndexOf(".");
            return parseVersion(str.substring(0, i)) * 100L + parseVersion(str.substring(i + 1));
        } else
        {
            return Long.valueOf(str);
        }
    }

/**
 * Returns true only when newVersion is strictly greater; e.g. "1.2" against "1.2.1" pads the old
 * one to "1.2.0", and 10200 < 10201 gives true, while equal versions give false. Parse errors
 * propagate to the caller.
 */
public static boolean isOlderVersion(String oldVersion, String newVersion)
    {
        // The shorter version gets ".0" parts, so both have the same number of parts.
        while (oldVersion.split("\\.").length < newVersion.split("\\.").length) oldVersion += ".0";
        while (newVersion.split("\\.").length < oldVersion.split("\\.").length) newVersion += ".0";
        return parseVersion(oldVersion) < parseVersion(newVersion);
    }

	/**
	 * One listener serves every drawer item; each branch calls the same method the matching button
	 * handler uses, and the drawer closes afterwards for any item, listed or not.
	 */
	private void setupNavigationDrawer() {
		
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
        	@Override
			public boolean onNavigationItemSelected(final MenuItem menuItem) {
    			switch (menuItem.getItemId()) {
    				case R.id.hyd_metro: 
    					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyderabad.metro.timings")));
    					break;
    				case R.id.find_train:
    					findTrainsMethod();
    					break;
    				case R.id.nearest_station:
    					findNearestStationMethod();
    					break;
    				case R.id.train_schedule: 
    					trainScheduleMethod();
    					break;
    				case R.id.train_fares:
    					openFares();
    					break;
    				case R.id.train_arr_dep:
    					openArrivalDeparture();
    					break;
    				case R.id.rate_us:
    					AppUtils.ShowRateDialog(Home.this);
    					break;
    				case R.id.refer: 
    					onInviteClicked();
    					break;
    				case R.id.track_train: 
    					trackYourTrain();
    					break;
    				case R.id.mmts_route_map: 
    					openRouteMap();
    					break;
    				case R.id.news:
    					updatesOnMmtsBlog(); 
    					break;
    			}
        		drawerLayout.closeDrawers();
		        // Returning false leaves the tapped item unchecked in the NavigationView.
		        return false;
    		}
        });
	}
	
    /**
     * Arrival and departure data needs the network, so the screen opens only when connected;
     * otherwise the no-network dialog is shown instead.
     */
    private void openArrivalDeparture() {
    	try {
			if (AppUtils.isNetworkConnected(context)) {
		    	Intent i = new Intent(this, ArrivalDeparture.class);
			    startActivity(i);
			  	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			} else {
				showNoNetworkDialog(this);
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens without a connectivity check, unlike the other network screens.
	 */
	private void openFares() {
		Intent i = new Intent(this, FaresActivity.class);
	    startActivity(i);
	  	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	/**
	 * Static and given the activity explicitly so other screens can reuse it; the Settings button
	 * starts the wireless settings from that activity.
	 */
	public static void showNoNetworkDialog(final Activity activity) {
        try
        {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle("No Network Connection");
            builder.setMessage("Network connection fail.Please check your network connection or try again.");
            builder.setPositiveButton("Settings", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                    activity.startActivity(intent);
                }
            });
            builder.setNeutralButton("Ok", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i){}
            });
            // Not cancelable, so the dialog can be left only through Settings or Ok.
            builder.setCancelable(false);
            builder.create().show();
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }
    
    /**
     * Runs off the main thread (started through AsyncTask.execute in onCreate), since it makes a
     * blocking HTTP request and commits preferences synchronously.
     */
    private void checkLatestVersion() {
		HttpURLConnection urlConnection = null;
        StringBuilder response = new StringBuilder();
        try{
            String currentVerson = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            URL url = new URL("https://play.google.com/store/apps/details?id=com.evtator&hl=en");
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(6000);
            urlConnection.setReadTimeout(6000);
            // Any non-200 status leaves preferences untouched, so the check repeats on the next
            // launch.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];

                int b;
                // Copies the body in 16 KB chunks until read returns -1, then decodes all of it as
                // UTF-8.
                while ((b = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, b);
                }
                baos.flush();
                response = new StringBuilder(new String(baos.toByteArray(), "UTF-8"));

                if (!TextUtils.isEmpty(response)) {
                    int startToken = response.toString().indexOf("itemprop=\"softwareVersion\">");
                    // The version is the text between the softwareVersion marker and the next
                    // "</div>"; if no "</div>" follows, indexOf gives -1, substring throws and the
                    // catch below ends the check.
                    if (startToken > 0) {
                        String containerStart = response.toString().substring(startToken, response.toString().indexOf("</div>", startToken));
                        String newVersion = containerStart.replace("itemprop=\"softwareVersion\">", "").trim();
                        // Only a strictly newer version is stored; otherwise nothing is written
                        // and onCreate checks again next time.
                        if (Home.isOlderVersion(currentVerson, newVersion)) {
                            prefsEditor.putString("NewVersion", newVersion);
                            prefsEditor.commit();
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            // Disconnects on every path, including after exceptions.
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }
	}

	private void checkReferrer() {
		cyveRia2.checkAttribution(null, new CyveRia.CheckAttributionListener() {
			
			@Override
			public void onResponse(JSONObject referralDetails, String error) {
				// Opens the welcome screen only for a new user who has a referrer, then marks the
				// user existing so later launches skip both this screen and the attribution call.
				if (referralDetails != null && !referralDetails.optBoolean("isExistingUser") && referralDetails.optBoolean("hasReferrer")) {
					Intent signupIntent = new Intent(Home.this, WelcomeScreenActivity.class);
					signupIntent.putExtra("referrer_details", referralDetails.toString());
					startActivity(signupIntent);
					cyveRia2.setExistingUser();
				}
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; errors from the rate dialog are only
	 * logged.
	 */
	public void ShowRateDialog(View v) {
		try{
			AppUtils.ShowRateDialog(this);
        } catch (Exception e){
            e.printStackTrace();
        }
	}
    
    /**
     * These View overloads act as click handlers and delegate to the no-argument methods that the
     * drawer also calls.
     */
    public void findTrainsMethod(View view) {
    	findTrainsMethod();
    }
        
	public void trainScheduleMethod(View view) {
    	trainScheduleMethod();
    }
	
    public void findNearestStationMethod(View view) {
    	findNearestStationMethod();
    }
    
    public void trackYourTrain(View view) {
    	trackYourTrain();
    }
    
    /**
     * The route map is a bundled image, so no connectivity check is needed.
     */
    public void openRouteMap(){
        Intent intent = new Intent(this, MmtsRouteMapActivity.class);
        intent.putExtra("activity", "Home");
        startActivity(intent);
    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    }

    public void findNearestStationMethod() {
    	try {
			if (AppUtils.isNetworkConnected(context)) {
				Intent intent1 = new Intent(this, FindNearestStation.class);
			    intent1.putExtra("activity", "Home");
			    startActivity(intent1);
			    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			} else {
				showNoNetworkDialog(this);
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the train search screen without a connectivity check.
	 */
	public void findTrainsMethod() {
		try {
			Intent intent = new Intent(this, Main.class);
		    intent.putExtra("activity", "Home");
		    startActivity(intent);
		    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void launchAlerts(View view) {
		Intent alert = new Intent(Home.this, AlertActivity.class);
		startActivity(alert);
	}

	/**
	 * A local schedule lets the screen open offline; a database error leaves scheduleExists false
	 * and falls back to requiring the network.
	 */
	public void trainScheduleMethod() {
		boolean scheduleExists = false;
		try {
			 AlertDatabase db = AlertDatabase.getInstance(getApplicationContext());
			 scheduleExists = db.hasTrainNumbers();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (scheduleExists) {
	    		Intent intent = new Intent(this, TrainDetails.class);
				intent.putExtra("activity", "Home");
				startActivity(intent);
	    	} else if (AppUtils.isNetworkConnected(context)) {
	    			Intent intent = new Intent(this, TrainDetails.class);
		    		intent.putExtra("activity", "Home");
		    		startActivity(intent);
	    	} else {
	    		showNoNetworkDialog(this);
	    		// Returns before the transition because no activity was started.
	    		return;
	    	}
	    	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	    	
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	public void trackYourTrain() {
		try {
			if (AppUtils.isNetworkConnected(context)) {
	    		Intent intent = new Intent(this, TrackYourTrain.class);
			    intent.putExtra("activity", "Home");
	    		startActivity(intent);
			    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			} else {
				showNoNetworkDialog(this);	
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	public void updatesOnMmtsBlog(View view) {
		updatesOnMmtsBlog();
    }
    
    public void updatesOnMmtsBlog() {
    	try {
			if (AppUtils.isNetworkConnected(context)) {
	    		Intent intent = new Intent(this, UpdatesOnMmtsBlog.class);
			    intent.putExtra("activity", "Home");
			    startActivity(intent);
			    overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			} else {
				showNoNetworkDialog(this);
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void gotoHomePage(View view) {}
    
    public void inviteFriends(View view) {
    	onInviteClicked();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);                        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("MMTS Train Timings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
     // Setup invite button
    	setupInviteButton();

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView)findViewById(R.id.nav_view); 
        
        // Both callbacks resync the toggle so the icon reflects the final drawer state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.main_drawer_open, R.string.main_drawer_close) {
        	@Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                syncState();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                syncState();
            }
        };
        
        
        drawerLayout.addDrawerListener(drawerToggle);		//following two line of code will create hamburger icon inside toolbar
        drawerToggle.syncState();

        // The drawer header is its first header view; its two buttons open the social pages and
        // close the drawer.
        View header = navigationView.getHeaderView(0);
        header.findViewById(R.id.iv_fb_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoFacebook(null);
				drawerLayout.closeDrawers();
			}
		});
        
        header.findViewById(R.id.iv_twitter_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoTwitterPage(null);
				drawerLayout.closeDrawers();
			}
		});

        handler = new Handler();
        setupNavigationDrawer();
                        
        // The service address is kept Base64-encoded in resources and decoded before being handed
        // to CachedValue.
        mmtsService = AppUtils.decodeBase64(getResources().getString(R.string.mmtsService));
        AppUtils.CachedValue.setCachedValue(mmtsService);

        // Set after the drawer listener is attached, but before any tap can reach the handlers
        // that read it.
        context = getApplicationContext();
        
     // For refferal program users
    	cyveRia2 = CyveRia.getInstance(context);

    	cyveRia2.getCampaigns(Constants.GrowthHackType.Word_of_Mouth, new CyveRia.CampaignDetailsListener() {
    		@Override
    		public void onGetCampaignDetails(final ArrayList<CampaignDetail> campaigns, boolean isCampaignRunning, String message) {
    			// The list is stored on BaseActivity even when no campaign is running; images
    			// refresh only for the first campaign of a running one.
    			BaseActivity.campaigns = campaigns;
				if (campaigns.size() > 0 && isCampaignRunning) {
					Utils utils = new Utils(context);
					utils.refreshImages(campaigns.get(0));
				}
    		}
    	});
        
        try {
	        // Attribution is checked only for users CyveRia does not already mark as existing.
	        if (cyveRia2 != null && !cyveRia2.isExistingUser()) {
				checkReferrer();
			}
	        
			prefs = this.getSharedPreferences("MMTS_PostData", Context.MODE_PRIVATE);
	        prefsEditor = prefs.edit();
        
	        String newVersion = prefs.getString("NewVersion", null);
			// A stored version skips the check entirely; without a connection it is retried on a
			// later launch.
			if (newVersion == null) {
				if (AppUtils.isNetworkConnected(getApplicationContext())) {
					// AsyncTask.execute runs the Runnable on AsyncTask's serial background
					// executor.
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							checkLatestVersion();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
