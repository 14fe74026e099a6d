/*
 * Stateless helpers plus one singleton holding the application context for calls that need it.
 * They read the app's manifest keys, gather device facts for profiles and fraud checks, parse
 * referrer strings, search parsed campaign data, and read or update stored JSON in Storage. Dates
 * are kept as millisecond strings throughout. hasRootApps reads the singleton, so it works only
 * after getInstance has been called once.
 */
package com.cyveria;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyveria.Constants.GrowthHackType;
import com.cyveria.Constants.SocialApp;

/**
 * Helpers of the SDK: the app's keys from its manifest, device facts, dates, lookups in campaign
 * data and the text encoding of the protocol (URL encoding, UTF-8).
 */
final class CyveRiaUtils {
	/**
	 * Also read by hasRootApps, which returns false while this is still null.
	 */
	private static CyveRiaUtils instance;
	private final Context context;
	static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private CyveRiaUtils(Context context) {
		this.context = context;
	}

	static synchronized CyveRiaUtils getInstance(Context context) {
		// The application context is kept instead of the given one, so the singleton does not hold
		// on to an activity.
		if (instance == null) instance = new CyveRiaUtils(context.getApplicationContext());
		return instance;
	}

	private Bundle metaData() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) return ai.metaData;
		} catch (Exception e) {
		}
		// An empty Bundle on any failure, so the key getters return null or false instead of
		// throwing.
		return new Bundle();
	}

	// The keys are <meta-data> of the app's manifest
	String getApiKey() { return metaData().getString("com.cyveria.ApiKey"); }
	String getAppKey() { return metaData().getString("com.cyveria.AppKey"); }
	String getClientKey() { return metaData().getString("com.cyveria.ClientKey"); }
	boolean isDebugEnabled() { return metaData().getBoolean("com.cyveria.DebugMode", false); }

	/** Asked when there is no stored answer yet, or for a code other than the stored one. */
	boolean shouldCheckAttribution(String referrerCode, Storage prefs) {
		// For example, with an answer stored and referral code "R1" already stored, "R1" gives
		// false and "R2" gives true; an empty code gives false once an answer exists.
		return prefs.getAttributionResponse() == null || (!TextUtils.isEmpty(referrerCode)
				&& !referrerCode.equals(prefs.getReferrerRefCode()));
	}

	/** The device profile is sent until the server has accepted one. */
	boolean shouldSendDeviceProfile(Storage prefs) {
		// Other code stores the dev_profile key when the server accepts a profile; until then this
		// stays true.
		return prefs.preferences.getString("dev_profile", null) == null;
	}

	String getNetworkType() {
		try {
			NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) return ni.getTypeName();
		} catch (Exception e) {
		}
		// "NONE" covers both no connected network and any failure while asking.
		return "NONE";
	}

	int getDeviceWidth() { return context.getResources().getDisplayMetrics().widthPixels; }
	int getDeviceHeight() { return context.getResources().getDisplayMetrics().heightPixels; }

	String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** 1 when the build looks like an emulator's, else 0. */
	int getEmulatorCheck() {
		// A null fingerprint becomes empty so startsWith cannot throw; any single sign below is
		// enough to return 1.
		String f = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
		return f.startsWith("generic") || f.contains("emulator") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE) ? 1 : 0;
	}

	/** True when /system is mounted read-write. */
	boolean hasRwSystem() {
		// Each /proc/mounts line reads device, mount point, type and options; a line "dev /system
		// ext4 rw,relatime 0 0" splits its fourth field into "rw" and "relatime", giving true.
		try (BufferedReader r = new BufferedReader(new FileReader("/proc/mounts"))) {
			String line;
			while ((line = r.readLine()) != null) {
				String[] parts = line.split(" ");
				// Only the first /system line is looked at; a read failure returns false.
				if (parts.length > 3 && parts[1].equals("/system"))
					return containsValue(parts[3].split(","), "rw");
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static boolean containsValue(String[] values, String value) {
		for (String v : values) if (v.equals(value)) return true;
		return false;
	}

	/** A random id, kept by the caller. */
	String generateAdvertisingId() { return UUID.randomUUID().toString(); }

	/** Keeps the product attribution answer that getSharedProductData reads. */
	void saveAttributionData(Storage prefs, JSONObject data) {
		prefs.putString("product_attribution_data", data.toString());
	}

	/** The RI request may pass a disabled SDK once a day. */
	static boolean canRequestReferrerInfo(Storage prefs) {
		// A missing date reads as 0, so a never-disabled SDK always passes; one disabled 25 hours
		// ago passes, one disabled 2 hours ago does not.
		return getCurrentTime() - prefs.preferences.getLong("sdk_disable_date", 0) > Constants.MILLIS_IN_DAY;
	}

	/**
	 * Text after the first '?' is parsed, or the whole string when there is none; names match
	 * ignoring case and the first match wins.
	 */
	private static String queryValue(String str, String name) {
		if (TextUtils.isEmpty(str)) return null;
		String q = str.contains("?") ? str.substring(str.indexOf('?') + 1) : str;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			// Pairs without '=' or with an empty name are skipped; for "x?clickid=a%20b" the value
			// returned is "a b" after decoding.
			if (i > 0 && pair.substring(0, i).equalsIgnoreCase(name))
				return decodeText(pair.substring(i + 1));
		}
		return null;
	}

	/** The click id ("clickid") or the referral code ("referrercode") of a referrer string. */
	static String parseReferrerValue(String referrer, boolean clickId) {
		return queryValue(referrer, clickId ? "clickid" : "referrercode");
	}

	/** The product code ("productcode") of a referrer string or link. */
	static String getProductCode(String str) {
		return queryValue(str, "productcode");
	}

	/** A missing image value, "null" or "No-Image.png" all mean no image. */
	static boolean isNoImage(String url) { return url == null || url.equals("null") || url.equals("No-Image.png"); }

	// Dates are stored as milliseconds
	static String formatDate(Date date) { return String.valueOf(date.getTime()); }
	static long parseDate(String date) { return Long.parseLong(date); }
	static long getCurrentTime() { return System.currentTimeMillis(); }
	static String getCurrentDateString() { return formatDate(new Date()); }

	/**
	 * The first campaign of the type wins; a null list or no match gives null.
	 */
	static CampaignDetail findCampaign(GrowthHackType type, ArrayList<CampaignDetail> details) {
		if (details != null)
			for (CampaignDetail d : details)
				if (d.growthHackType == type) return d;
		return null;
	}

	/**
	 * Entries that are not objects are skipped; a match with no campaignId gives an empty string,
	 * not null.
	 */
	static String findCampaignId(JSONArray campaigns, GrowthHackType type) {
		for (int i = 0; i < campaigns.length(); i++) {
			JSONObject jo = campaigns.optJSONObject(i);
			if (jo != null && parseGrowthHackType(jo.optString("growthHackType")) == type)
				return jo.optString("campaignId");
		}
		return null;
	}

	/** The custom action with this id, preferring the one for the reward (1) or plain (2) text. */
	static SocialAction findCustomAction(List<SocialAction> actions, String id, boolean isRewards) {
		// Matches by id among custom actions only: for two matches with shareMsgType 2 then 1,
		// isRewards true returns the second, and with no preferred type the first match is kept.
		SocialAction found = null;
		for (SocialAction sa : actions)
			if (sa.isCustom && sa.socialActionId != null && sa.socialActionId.equals(id)) {
				if (sa.shareMsgType == (isRewards ? 1 : 2)) return sa;
				if (found == null) found = sa;
			}
		return found;
	}

	/**
	 * Names match ignoring case, and the first match is returned.
	 */
	static SocialAction findSocialAction(List<SocialAction> actions, String name) {
		for (SocialAction sa : actions)
			if (sa.socialActionName != null && sa.socialActionName.equalsIgnoreCase(name)) return sa;
		return null;
	}

	static boolean hasSocialAction(List<SocialAction> actions, String name) {
		return findSocialAction(actions, name) != null;
	}

	static String getSocialActionId(List<SocialAction> actions, SocialApp app) {
		SocialAction sa = findSocialAction(actions, app.name());
		return sa == null ? null : sa.socialActionId;
	}

	/**
	 * Package names match exactly; a null package or list gives null.
	 */
	static String getAppName(ArrayList<SocialItem> items, String packageName) {
		if (items != null)
			for (SocialItem si : items)
				if (packageName != null && packageName.equals(si.packagename)) return si.appname;
		return null;
	}

	static boolean hasMessagesApp(PackageManager pm) {
		try {
			// getPackageInfo throws when the package is not installed, which becomes false.
			pm.getPackageInfo(SocialApp.Messages.packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Matching ignores case, so "word_of_mouth" gives Word_of_Mouth; null or unknown names give
	 * null.
	 */
	static GrowthHackType parseGrowthHackType(String name) {
		for (GrowthHackType t : GrowthHackType.values())
			if (t.name().equalsIgnoreCase(name)) return t;
		return null;
	}

	/** The array under this key, or an empty one. */
	static JSONArray getArray(JSONObject jo, String key) {
		JSONArray arr = jo.optJSONArray(key);
		return arr == null ? new JSONArray() : arr;
	}

	/** Categories are a comma separated list; an empty list or "All" matches every category. */
	static boolean matchesCategory(String categories, String category) {
		// For example, "Shoes, Bags" matches "bags" because each part is trimmed and compared
		// ignoring case.
		if (TextUtils.isEmpty(categories) || categories.trim().equalsIgnoreCase("All")) return true;
		for (String c : categories.split(","))
			if (c.trim().equalsIgnoreCase(category)) return true;
		return false;
	}

	/** App Invites need Google Play services' invite library, which this build does not have. */
	static boolean isAppInviteAvailable() {
		try {
			// Throwable is caught so linkage errors, not only a missing class, also give false.
			Class.forName("com.google.android.gms.appinvite.AppInviteInvitation");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** Without the invite library the link is offered through a plain text share. */
	static void sendAppInvite(String shareUrl, String imageUrl, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
		// A new task is required because the context given may not be an activity; only the share
		// URL is sent.
		context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static String encodeText(String text) {
		try {
			// Null passes through, and on any encoding failure the original text is returned.
			return text == null ? null : URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	static String decodeText(String text) {
		try {
			return text == null ? null : URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The stored product attribution answer, when it is for this product code (any code when the
	 * code is null); else null.
	 */
	static JSONObject getSharedProductData(Storage prefs, String productCode) {
		try {
			// Any failure to parse the stored text, including nothing stored, falls to the catch
			// and returns null.
			JSONObject data = new JSONObject(prefs.preferences.getString("product_attribution_data", null));
			if (productCode == null || productCode.equals(data.optString("productCode"))) return data;
		} catch (Exception e) {
		}
		return null;
	}

	/** True when a detail given differs from the one sent last. */
	static boolean hasUserDetailsChanged(UserDetails d, Storage prefs) {
		JSONObject sent;
		try {
			// Unreadable or missing stored properties count as none sent, so every non-empty
			// detail counts as changed.
			sent = new JSONObject(prefs.preferences.getString("user_properties", "{}"));
		} catch (Exception e) {
			sent = new JSONObject();
		}
		String[][] pairs = { { "EmailId", d.emailId }, { "AppUserName", d.userName },
				{ "UserIdInstore", d.userIdInStore }, { "pushDeviceToken", d.pushDeviceToken },
				{ "Phone", d.phone }, { "city", d.city }, { "state", d.state }, { "country", d.country } };
		for (String[] p : pairs)
			if (!TextUtils.isEmpty(p[1]) && !p[1].equals(sent.optString(p[0], null))) return true;
		return false;
	}

	/** Stores the referrer and reward details of a session answer; absent keys are left alone. */
	static void saveUserInfo(Storage prefs, JSONObject json) {
		String[][] strings = { { "referrerName", "referrer_name" }, { "growthhack", "growth_hack_type" },
				{ "friendReward", "friend_reward" }, { "friendRewardUnit", "friend_reward_unit" },
				{ "profileImage", "referrer_image_url" }, { "rewardType", "reward_type" },
				{ "offerTitleColor", "offer_title_color" }, { "offerDescriptionColor", "offer_desc_color" },
				{ "campaignBGColor", "campaign_bg_color" }, { "friendRewardEvent", "friend_reward_event" },
				{ "friendIncentiveDesc", "friend_incentive_desc" }, { "attributionSetting", "attribution_setting" } };
		for (String[] s : strings)
			if (json.has(s[0]) && !json.isNull(s[0])) prefs.putString(s[1], json.optString(s[0]));
		if (json.has("welcomeMessage") && !json.isNull("welcomeMessage"))
			prefs.putString("welcome_message", decodeText(json.optString("welcomeMessage")));
		String[][] flags = { { "hasReferrer", "has_referrer" }, { "isReferrerConfirmed", "is_referrer_confirmed" },
				{ "isExistingUser", "is_existing_user" } };
		for (String[] f : flags)
			if (json.has(f[0])) prefs.putBoolean(f[1], json.optBoolean(f[0]));
	}

	/** Drops the stored failed request with this id. */
	static void removeFailedRequest(Storage prefs, String id) {
		try {
			// Any parse failure, including no stored list, leaves storage unchanged.
			JSONArray arr = new JSONArray(prefs.getFailedRequests());
			JSONArray kept = new JSONArray();
			boolean removed = false;
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				// Only the first entry with the id is dropped, so duplicates survive one at a
				// time.
				if (!removed && jo.optString("id").equals(id)) removed = true;
				else kept.put(jo);
			}
			// An emptied list is stored as null, which removes the key rather than storing "[]".
			prefs.putString("failed_requests", kept.length() == 0 ? null : kept.toString());
		} catch (Exception e) {
		}
	}

	static String getUserAgent() { return System.getProperty("http.agent"); }
	static String getDeviceModel() { return Build.MODEL; }
	static String getOsVersion() { return Build.VERSION.RELEASE; }
	static String getOsName() { return "Android"; }
	static String getDeviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }

	/** The first IPv4 address of the device with its last part as 0. */
	static String getMaskedIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
						String ip = a.getHostAddress();
						return ip.substring(0, ip.lastIndexOf('.') + 1) + "0";
					}
		} catch (Exception e) {
		}
		return null;
	}

	static boolean hasSuBinary() {
		for (String p : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" })
			if (new File(p).exists()) return true;
		return false;
	}

	/** True when a known root manager app is installed. */
	static boolean hasRootApps() {
		// Needs the singleton's context, so this stays false until getInstance has been called.
		if (instance == null) return false;
		for (String p : new String[] { "eu.chainfire.supersu", "com.topjohnwu.magisk",
				"com.koushikdutta.superuser", "com.noshufou.android.su" })
			try {
				instance.context.getPackageManager().getPackageInfo(p, 0);
				return true;
			} catch (Exception e) {
			}
		return false;
	}

	static void runOnMainThread(Runnable r) {
		// The runnable always runs later through the queue, even when called on the main thread.
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
