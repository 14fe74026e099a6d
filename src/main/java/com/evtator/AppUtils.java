/*
 * Static and instance helpers used across the app: bundled station and route data kept as JSON
 * strings, route-code lookups and labels, small dialogs, SharedPreferences flags and dates,
 * network and permission checks, and cancelling alarms aimed at AlertAlarmReceiver. Shared state
 * lives in two SharedPreferences files, "app_prefs" and "MMTS_PostData", plus the static
 * CachedValue holder and refreshDays. cancelAlarm rebuilds its request code with parseTimeKey, so
 * that method and the scheduling side must derive codes the same way. The date checks only return
 * true when the stored string parses with their exact pattern.
 */
package com.evtator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppUtils {

	/**
	 * JSON array of objects with stationid, stationname, latitude and longitude; coordinates are
	 * JSON strings where present and JSON null for several stations, so a parser must accept both.
	 */
	protected static String stationListJson = "[{\"stationid\":167,\"stationname\":\"Aler\",\"latitude\":null,\"longitude\":null},{\"stationid\":123,\"stationname\":\"Alwal\",\"latitude\":\"17.5053\",\"longitude\":\"78.5142\"},{\"stationid\":124,\"stationname\":\"Ammuguda\",\"latitude\":\"17.4864\",\"longitude\":\"78.5279\"},{\"stationid\":125,\"stationname\":\"Arts College\",\"latitude\":\"17.4183\",\"longitude\":\"78.52\"},{\"stationid\":126,\"stationname\":\"Begumpet\",\"latitude\":\"17.4386\",\"longitude\":\"78.4572\"},{\"stationid\":127,\"stationname\":\"Bharatnagar\",\"latitude\":\"17.4624\",\"longitude\":\"78.43\"},{\"stationid\":168,\"stationname\":\"Bhongir\",\"latitude\":null,\"longitude\":null},{\"stationid\":169,\"stationname\":\"Bibinagar Jn\",\"latitude\":null,\"longitude\":null},{\"stationid\":128,\"stationname\":\"Bolarum\",\"latitude\":\"17.5331\",\"longitude\":\"78.5157\"},{\"stationid\":122,\"stationname\":\"Bolarum Bazar\",\"latitude\":\"17.5172\",\"longitude\":\"78.5161\"},{\"stationid\":129,\"stationname\":\"Borabanda\",\"latitude\":\"17.459\",\"longitude\":\"78.4079\"},{\"stationid\":130,\"stationname\":\"Budvel\",\"latitude\":\"17.3099\",\"longitude\":\"78.4249\"},{\"stationid\":131,\"stationname\":\"Cavalry Barracks\",\"latitude\":\"17.4949\",\"longitude\":\"78.5195\"},{\"stationid\":166,\"stationname\":\"Chandanagar\",\"latitude\":\"17.4873\",\"longitude\":\"78.3318\"},{\"stationid\":170,\"stationname\":\"Charlapalli\",\"latitude\":null,\"longitude\":null},{\"stationid\":133,\"stationname\":\"Dabilpur\",\"latitude\":\"17.6746\",\"longitude\":\"78.4705\"},{\"stationid\":134,\"stationname\":\"Dabirpura\",\"latitude\":\"17.367\",\"longitude\":\"78.4899\"},{\"stationid\":135,\"stationname\":\"Dayanandnagar\",\"latitude\":\"17.4552\",\"longitude\":\"78.5311\"},{\"stationid\":136,\"stationname\":\"Falaknuma\",\"latitude\":\"17.3332\",\"longitude\":\"78.4741\"},{\"stationid\":137,\"stationname\":\"Fatehnagar\",\"latitude\":\"17.4557\",\"longitude\":\"78.4504\"},{\"stationid\":171,\"stationname\":\"Ghanapur\",\"latitude\":null,\"longitude\":null},{\"stationid\":172,\"stationname\":\"Ghatkesar\",\"latitude\":null,\"longitude\":null},{\"stationid\":138,\"stationname\":\"Gowdavalli\",\"latitude\":\"17.6104\",\"longitude\":\"78.468\"},{\"stationid\":139,\"stationname\":\"Gundla Pochampalli\",\"latitude\":\"17.5689\",\"longitude\":\"78.4878\"},{\"stationid\":140,\"stationname\":\"Hafeezpet\",\"latitude\":\"17.4821\",\"longitude\":\"78.363\"},{\"stationid\":141,\"stationname\":\"Hitech City\",\"latitude\":\"17.4703\",\"longitude\":\"78.3846\"},{\"stationid\":142,\"stationname\":\"Huppuguda\",\"latitude\":\"17.3412\",\"longitude\":\"78.4828\"},{\"stationid\":143,\"stationname\":\"Hyderabad\",\"latitude\":\"17.3925\",\"longitude\":\"78.4677\"},{\"stationid\":144,\"stationname\":\"Jamai Osmania\",\"latitude\":\"17.412\",\"longitude\":\"78.5181\"},{\"stationid\":145,\"stationname\":\"James Street\",\"latitude\":\"17.433\",\"longitude\":\"78.4873\"},{\"stationid\":173,\"stationname\":\"Jangaon\",\"latitude\":null,\"longitude\":null},{\"stationid\":146,\"stationname\":\"Kacheguda\",\"latitude\":\"17.3895\",\"longitude\":\"78.4986\"},{\"stationid\":174,\"stationname\":\"Kazipet Jn\",\"latitude\":null,\"longitude\":null},{\"stationid\":147,\"stationname\":\"Khairatabad\",\"latitude\":\"17.4128\",\"longitude\":\"78.4604\"},{\"stationid\":175,\"stationname\":\"Kuchavaram H\",\"latitude\":null,\"longitude\":null},{\"stationid\":148,\"stationname\":\"Lakdikapul\",\"latitude\":\"17.4063\",\"longitude\":\"78.4627\"},{\"stationid\":149,\"stationname\":\"Lallaguda Gate\",\"latitude\":\"17.4407\",\"longitude\":\"78.5244\"},{\"stationid\":150,\"stationname\":\"Lingampalli\",\"latitude\":\"17.4836\",\"longitude\":\"78.3167\"},{\"stationid\":151,\"stationname\":\"Malakpet\",\"latitude\":\"17.3768\",\"longitude\":\"78.4945\"},{\"stationid\":152,\"stationname\":\"Malkajgiri\",\"latitude\":\"17.4484\",\"longitude\":\"78.53\"},{\"stationid\":153,\"stationname\":\"Manoharabad\",\"latitude\":\"17.7555\",\"longitude\":\"78.4537\"},{\"stationid\":154,\"stationname\":\"Medchal\",\"latitude\":\"17.64\",\"longitude\":\"78.4749\"},{\"stationid\":155,\"stationname\":\"Nature Cure Hospital\",\"latitude\":\"17.4459\",\"longitude\":\"78.4523\"},{\"stationid\":156,\"stationname\":\"Necklace Road\",\"latitude\":\"17.423\",\"longitude\":\"78.4628\"},{\"stationid\":157,\"stationname\":\"NPA Shivrampalli\",\"latitude\":\"17.3239\",\"longitude\":\"78.4377\"},{\"stationid\":176,\"stationname\":\"Pembarthi\",\"latitude\":null,\"longitude\":null},{\"stationid\":177,\"stationname\":\"Pindial\",\"latitude\":null,\"longitude\":null},{\"stationid\":178,\"stationname\":\"Raghunathapalli\",\"latitude\":null,\"longitude\":null},{\"stationid\":179,\"stationname\":\"Raigir\",\"latitude\":null,\"longitude\":null},{\"stationid\":158,\"stationname\":\"Ramakistapuram Gate\",\"latitude\":\"17.4771\",\"longitude\":\"78.5284\"},{\"stationid\":159,\"stationname\":\"Safilguda\",\"latitude\":\"17.4621\",\"longitude\":\"78.5333\"},{\"stationid\":160,\"stationname\":\"Sanjeevaiah Park\",\"latitude\":\"17.4347\",\"longitude\":\"78.4763\"},{\"stationid\":161,\"stationname\":\"Secunderabad\",\"latitude\":\"17.4343\",\"longitude\":\"78.5024\"},{\"stationid\":162,\"stationname\":\"Sitafalmandi\",\"latitude\":\"17.4269\",\"longitude\":\"78.5210\"},{\"stationid\":163,\"stationname\":\"Umdanagar\",\"latitude\":\"17.2629\",\"longitude\":\"78.3932\"},{\"stationid\":164,\"stationname\":\"Vidyanagar\",\"latitude\":\"17.4023\",\"longitude\":\"078.5110\"},{\"stationid\":180,\"stationname\":\"Wangapalli\",\"latitude\":null,\"longitude\":null},{\"stationid\":181,\"stationname\":\"Warangal\",\"latitude\":null,\"longitude\":null},{\"stationid\":165,\"stationname\":\"Yakutpura\",\"latitude\":\"17.3607\",\"longitude\":\"78.4927\"}]";
	
	/**
	 * Ordered stops along one route, each with a time value; the origin has time 0 and every later
	 * entry carries its own per-stop value rather than a running total. indexOfRouteStop matches
	 * names here exactly, so the spellings used in these route strings are the ones lookups must
	 * use.
	 */
	protected static String routeFromFalaknumaJson = "[{\"stationname\":\"Falaknuma\",\"time\":0},{\"stationname\":\"Huppuguda\",\"time\":3},{\"stationname\":\"Yakutpura\",\"time\":4},{\"stationname\":\"Dabirpura\",\"time\":2},{\"stationname\":\"Malakpet\",\"time\":2},{\"stationname\":\"Kacheguda\",\"time\":4},{\"stationname\":\"Vidyanagar\",\"time\":4},{\"stationname\":\"Jamai Osmania\",\"time\":2},{\"stationname\":\"Arts College\",\"time\":2},{\"stationname\":\"Sitafalmandi\",\"time\":2},{\"stationname\":\"Secunderabad\",\"time\":7},{\"stationname\":\"James Street\",\"time\":6},{\"stationname\":\"Sanjeevaiah Park\",\"time\":2},{\"stationname\":\"Begumpet\",\"time\":3},{\"stationname\":\"Nature Cure Hospital\",\"time\":2},{\"stationname\":\"Fatehnagar\",\"time\":2},{\"stationname\":\"Bharatnagar\",\"time\":3},{\"stationname\":\"Borabanda\",\"time\":2},{\"stationname\":\"Hitech City\",\"time\":4},{\"stationname\":\"Hafizpet\",\"time\":4},{\"stationname\":\"Chandanagar\",\"time\":5},{\"stationname\":\"Lingampally\",\"time\":5}]";

	protected static String routeFromLingampallyJson = "[{\"stationname\":\"Lingampally\",\"time\":0},{\"stationname\":\"Chandanagar\",\"time\":4},{\"stationname\":\"Hafizpet\",\"time\":5},{\"stationname\":\"Hitech City\",\"time\":4},{\"stationname\":\"Borabanda\",\"time\":3},{\"stationname\":\"Bharatnagar\",\"time\":2},{\"stationname\":\"Fatehnagar\",\"time\":3},{\"stationname\":\"Nature Cure Hospital\",\"time\":2},{\"stationname\":\"Begumpet\",\"time\":2},{\"stationname\":\"Necklace Road\",\"time\":5},{\"stationname\":\"Khairatabad\",\"time\":2},{\"stationname\":\"Lakdikapul\",\"time\":2},{\"stationname\":\"Hyderabad\",\"time\":6}]";

	protected static String routeFromFalaknumaAltJson = "[{\"stationname\":\"Falaknuma\",\"time\":0},{\"stationname\":\"Huppuguda\",\"time\":3},{\"stationname\":\"Yakutpura\",\"time\":2},{\"stationname\":\"Dabirpura\",\"time\":2},{\"stationname\":\"Malakpet\",\"time\":2},{\"stationname\":\"Kacheguda\",\"time\":7},{\"stationname\":\"Vidyanagar\",\"time\":2},{\"stationname\":\"Jamai Osmania\",\"time\":2},{\"stationname\":\"Arts College\",\"time\":2},{\"stationname\":\"Sitafalmandi\",\"time\":2},{\"stationname\":\"Secunderabad\",\"time\":7},{\"stationname\":\"James Street\",\"time\":6},{\"stationname\":\"Sanjeevaiah Park\",\"time\":2},{\"stationname\":\"Necklace Road\",\"time\":4},{\"stationname\":\"Khairatabad\",\"time\":2},{\"stationname\":\"Lakdikapul\",\"time\":2},{\"stationname\":\"Hyderabad\",\"time\":9}]";
	
	protected static String routeFromSecunderabadJson = "[{\"stationname\":\"Secunderabad\",\"time\":0},{\"stationname\":\"James Street\",\"time\":6},{\"stationname\":\"Sanjeevaiah Park\",\"time\":2},{\"stationname\":\"Begumpet\",\"time\":3},{\"stationname\":\"Nature Cure Hospital\",\"time\":2},{\"stationname\":\"Fatehnagar\",\"time\":2},{\"stationname\":\"Bharatnagar\",\"time\":3},{\"stationname\":\"Borabanda\",\"time\":2},{\"stationname\":\"Hitech City\",\"time\":4},{\"stationname\":\"Hafizpet\",\"time\":4},{\"stationname\":\"Chandanagar\",\"time\":5},{\"stationname\":\"Lingampally\",\"time\":5}]";

	/**
	 * Process-wide holder for a single string: it starts as null, keeps whatever was last set and
	 * is shared by every caller until the process ends.
	 */
	public static class CachedValue {
		
		private static String cachedValue = null;
		
		public static String getCachedValue() {
			return cachedValue;
		}
		public static void setCachedValue(String value) {
			cachedValue = value;
		}
	}
	
	protected static String mmtsLiveUrl = "http://122.252.246.246:8081/MMTSLiveeng.html";
	/**
	 * The three tad endpoints share one host and query string and differ only in the page path.
	 */
	protected static String tadUrl = "http://59.90.76.175:8084/tadsc/getdata.jsp?action=gettad&l=e";
	protected static String tadHybridUrl = "http://59.90.76.175:8084/tadsc/getDataHyb.jsp?action=gettad&l=e";
	protected static String tadKcgUrl = "http://59.90.76.175:8084/tadsc/getDataKcg.jsp?action=gettad&l=e";
	
	/**
	 * Only the first six constants have cases in routeCodeToNumber and getRouteLabel; LS and SL
	 * reach the default branches there.
	 */
	protected enum RouteCode {
		FL,	//Falaknuma --> Lingampalli
		LF,	//Lingampalli --> Falaknuma
		HL,	//Hyderabad --> Lingampalli
		LH,	//Lingampalli --> Hyderabad
		FH,	//Falaknuma --> Hyderabad
		HF,	//Hyderabad --> Falaknuma
		LS,	//Lingampalli --> Secunderabad
		SL;	//Secunderabad --> Lingampalli
	}

	/**
	 * Maps a route code string to a number from 1 to 6; LS, SL and any unknown code give 0. A null
	 * argument throws, because a Java switch on a null String raises NullPointerException.
	 */
	protected static int routeCodeToNumber(String routeCode) {
		switch(routeCode) {
			case "FL": return 1;
			case "LF": return 2;
	    	case "HL": return 3;
	    	case "LH": return 4;
	    	case "FH": return 5;
	    	case "HF": return 6;
			default: return 0;
		}
	}
	
	/**
	 * Returns the widest text in pixels among the strings, measured with a fresh TextView whose
	 * size is set to 14 sp; an empty array gives 0.
	 */
	protected static int measureMaxTextWidth(Context context, String[] textArray) {
		int maxTextWidth = 0;
		
		//Determine longest text width.
		for (String text : textArray) {
			Rect bounds = new Rect();
			TextView txtView = new TextView(context);
			txtView.setTextSize(14);
			Paint textPaint = txtView.getPaint();
			// getTextBounds gives the tight ink bounds of the glyphs, which can be slightly
			// narrower than the advance width a TextView lays out.
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() > maxTextWidth) {
				maxTextWidth = bounds.width();
			}
		}
		
		return maxTextWidth;
	}
	
	/**
	 * Builds an int key by joining the train number with the hour and minute digits; "12345" and
	 * "07:35" give "123450735", which parses to 123450735.
	 */
	protected static int parseTimeKey(String trainNumber, String departureTime) {
		try {
			String[] dTimeArray = departureTime.split(":");
			// A time without a colon, a null argument, non-digit text or a joined string too large
			// for an int all throw here and fall through to the fallback value 1.
			return Integer.parseInt(trainNumber + dTimeArray[0] + dTimeArray[1]);	
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		return 1;
	}

	/**
	 * First exact, case-sensitive match on train name, or -1.
	 */
	protected static int indexOfTrain(List<TrainInfo> trainDetailsList, String trainName) {
		for (int i=0 ; i < trainDetailsList.size() ; i++) {
			if (trainDetailsList.get(i).trainName.equals(trainName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a readable label for the first six route codes, using " - " for notifications and "
	 * to " otherwise; "FL" with true gives "Falaknuma - Lingampalli", and LS, SL or any other code
	 * leave the empty string.
	 */
	protected static String getRouteLabel(String route, boolean showOnNotification) {

		String result = "";
		String delim = " to ";
		if (showOnNotification) {
			delim = " - ";
		}

		switch(route) {
			case "FL": result = "Falaknuma" + delim + "Lingampalli"; break;
			case "LF": result = "Lingampalli" + delim + "Falaknuma"; break;
            case "HL": result = "Hyderabad" + delim + "Lingampalli"; break;
            case "LH": result = "Lingampalli" + delim + "Hyderabad"; break;
            case "FH": result = "Falaknuma" + delim + "Hyderabad"; break;
            case "HF": result = "Hyderabad" + delim + "Falaknuma"; break;
        }

		return result;
	}

	/**
	 * Shows a title-less dialog built from rate_us_dialog; tapping rate_us_layout closes it and
	 * opens the store details URI for this app's own package, while btn_remind_later just closes
	 * it.
	 */
	protected static void ShowRateDialog(final Context context) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rate_us_dialog);
			dialog.findViewById(R.id.rate_us_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				}
			});
			
			dialog.findViewById(R.id.btn_remind_later).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Decodes Base64 text with DEFAULT flags and reads the bytes as UTF-8. Malformed Base64 makes
	 * Base64.decode throw IllegalArgumentException, which is not caught here; null comes back only
	 * if UTF-8 is reported unsupported.
	 */
	protected static String decodeBase64(String salt) {
		byte[] data = Base64.decode(salt, Base64.DEFAULT);
        try {
        	return new String (data, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
        
		return null;
	}
	
	/**
	 * Reads the flag that markAlertsLaunched sets in "app_prefs"; it is false until that method
	 * has run once.
	 */
	protected static boolean wasAlertsLaunched(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("alerts_launched", false);
	}
	
	protected static void markAlertsLaunched(final Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("alerts_launched", true);
		// commit writes synchronously and returns a success flag that is ignored here.
		editor.commit();
	}
	
	protected static String getUserEmail(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Returns null when saveUserEmail has never stored a value.
		return prefs.getString("user_email", null);
	}
	
	protected static void saveUserEmail(final Context context, String email) {
		SharedPreferences.Editor editor = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
		editor.putString("user_email", email);
		editor.commit();
	}
	
	/**
	 * Non-cancellable dialog, so back and outside taps do nothing and the user must choose a
	 * button. Both buttons finish the calling activity; Settings first opens the wireless settings
	 * screen.
	 */
	public static void showNetworkAlert(final Activity activity) {
		final Builder builder = new Builder(activity);
		builder.setTitle("Notification");
		builder.setMessage("Please check your network connection.");
		
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					Intent locationSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					activity.startActivity(locationSettingsIntent);
					activity.finish();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					activity.finish();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Like showNetworkAlert, but Settings opens location settings with request code 0, so the
	 * activity's onActivityResult sees the return, and Ok calls onBackPressed instead of finish.
	 */
	public static void showLocationAlert(final Activity context) {
		final Builder builder = new Builder(context);
		builder.setTitle("Enable Location service");
		builder.setMessage("Your location services seems to be disabled ?");
		
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivityForResult(locationSettingsIntent, 0);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					context.onBackPressed();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		builder.setCancelable(false);
		builder.show();
	}
	
	//Cancel Trip (Main or Service) Alarm
	protected static void cancelAlarm(Context context, AlertRecord lastSavedTrip, boolean fromMainAlarm) {
		// The main alarm uses the parseTimeKey value and the service alarm that value plus one;
		// for train "12345" at "07:35" they are 123450735 and 123450736.
		int requestCode = parseTimeKey(lastSavedTrip.trainNo, lastSavedTrip.departureTime);
		requestCode = (fromMainAlarm) ? requestCode : requestCode + 1;

		Intent intent = new Intent(context, AlertAlarmReceiver.class);
		// A PendingIntent only matches the scheduled one when the request code and the intent's
		// action and target class agree; extras are not part of that match.
		intent.setAction((fromMainAlarm) ? "alert.schedule.action" : "alert.running.action");
		intent.putExtra("route", lastSavedTrip.route);
		intent.putExtra("train_no", lastSavedTrip.trainNo);
		intent.putExtra("station", lastSavedTrip.station);
		intent.putExtra("req_code", requestCode);
		intent.putExtra("is_repeat", lastSavedTrip.isRepeat);

		if (fromMainAlarm) {
			intent.putExtra("runs_on_weekend", lastSavedTrip.runsOnWeekend);
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches, with these
		// extras written into it, and that object is what cancel removes.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.cancel(pendingIntent);
		Log.i("Alert Activity", ((fromMainAlarm) ? "Main" : "Service") + " Alarm cancelled");
	}

	/**
	 * True as soon as any network reported by getAllNetworkInfo is CONNECTED. A missing service, a
	 * null array or any exception gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conManager != null) {
				final NetworkInfo[] netInfo = conManager.getAllNetworkInfo();

				if(netInfo != null) {
					for (int i = 0; i < netInfo.length; i++) {
						if (netInfo[i].getState() == NetworkInfo.State.CONNECTED){
							return true;
						}
					}
				}
			}
			return false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Same rule as indexOfTrain: the first exact match, or -1 when none is found.
	 */
	protected static int indexOfRouteStop(List<StationTime> stationList, String stationName) {
		for (int i=0 ; i < stationList.size() ; i++) {
			if (stationList.get(i).stationName.equals(stationName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true when the "yyyy-MM-dd HH:mm:ss" date is less than 30 whole days before now. A
	 * date in the future gives a negative difference and so also counts as recent; null or
	 * unparsable input gives false.
	 */
	public static boolean isDateRecent(String userDate) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date cDate = Calendar.getInstance().getTime();
			String todayDate = dateFormat.format(cDate);
			// Formatting now and parsing it back drops the milliseconds, so both dates are
			// compared at whole-second precision.
			Date today = dateFormat.parse(todayDate);
			if (userDate != null) {
				Date uDate = dateFormat.parse(userDate);
				long diffInMillieSeconds = today.getTime() - uDate.getTime();
				// Integer division truncates, so 29 days and 23 hours counts as 29 and still
				// passes.
				long diff = diffInMillieSeconds / (24 * 60 * 60 * 1000);
				if (diff < 30) {
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the id of the first station whose name matches exactly, or 0 when none does. No
	 * station in stationListJson uses 0 as its id.
	 */
	public int getStationIdByName(String stationName, List<StationInfo> stationList)
	{
		int returnId = 0;
		for (StationInfo station : stationList) {
			if(station.name.equals(stationName)) {
				returnId = station.id;
				break;
			}
		}
		return returnId;
	}

	/**
	 * Number of days isServiceRequestDue waits between requests; it is public and static, so any
	 * caller can change it for the whole process.
	 */
	public static int refreshDays = 7;

	/**
	 * Reads LastServiceRequest from "MMTS_PostData". A stored 0 or a missing key gives false;
	 * otherwise it returns true once at least refreshDays whole days have passed, for example
	 * after 8 days with the default of 7.
	 */
	public Boolean isServiceRequestDue(Context context) {

		Long currentTimeStamp = System.currentTimeMillis();

		SharedPreferences prefs1 = context.getSharedPreferences("MMTS_PostData", Context.MODE_PRIVATE);
		Long serviceRequestTimeStamp = prefs1.getLong("LastServiceRequest", 0);

		Long millisDifference = currentTimeStamp - serviceRequestTimeStamp;
		// 86,400,000 ms per day fits in an int, so this constant does not overflow before the
		// division.
		Long daysDifference = millisDifference / (1000 * 60 * 60 * 24);

		if(serviceRequestTimeStamp == 0) return false;

		else if(daysDifference >= refreshDays) return true;

		else return false;
	}

	/**
	 * Same 30-day rule as isDateRecent, applied to the stored date for either the train details or
	 * the train numbers key. This pattern uses MMM, a month abbreviation in the default locale, so
	 * stored strings must use that form to parse.
	 */
	public static boolean isCacheFresh(Context context, boolean isTrainDetails) {
		SharedPreferences prefs1 = context.getSharedPreferences("MMTS_PostData", Context.MODE_PRIVATE);
		String userDate = prefs1.getString((isTrainDetails) ?  "traindetailsdate" : "tarinnumbersdate", null);
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
			Date cDate = Calendar.getInstance().getTime();
			String todayDate = dateFormat.format(cDate);
			Date today = dateFormat.parse(todayDate);
			if (userDate != null) {
				Date uDate = dateFormat.parse(userDate);
				long diffInMillieSeconds = today.getTime() - uDate.getTime();
				long diff = diffInMillieSeconds / (24 * 60 * 60 * 1000);
				if (diff < 30) {
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean hasPermission(Context context, String permission) {
		// checkCallingOrSelfPermission also checks the calling process while an IPC call is being
		// handled, and checks only this app otherwise.
		final int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns the first line of the file without its line terminator. An empty file gives null,
	 * and a path that does not exist throws RuntimeException before any reader is opened.
	 */
	public String readFirstLine(String strFileName) throws IOException {

		File file = new File(strFileName);
		if (!file.exists()) throw new RuntimeException("File not found");
		FileReader in = new FileReader(file);

		BufferedReader br = new BufferedReader(in);
		String line = br.readLine();
		br.close(); return line;
	}
}
