/*
 * Single wrapper over the SDK's private SharedPreferences file, shared by every request and
 * helper. Reads go straight to preferences, while every write goes through one shared editor under
 * its own lock and commits before returning, so a value is on disk once a put returns.
 * Per-campaign values use keys built from a prefix plus the campaign id, and the remove helpers
 * clear those keys when a campaign goes away.
 */
package com.cyveria;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyveria.Constants.SocialApp;

/**
 * The SDK's SharedPreferences: session, referrer, campaign and retry state.
 */
final class Storage {
	private static Storage instance;
	final SharedPreferences preferences;
	/**
	 * One editor is shared by all writers, so each write locks it to keep puts and commits from
	 * interleaving.
	 */
	final SharedPreferences.Editor editor;

	private Storage(Context context) {
		preferences = context.getSharedPreferences("cyveria_prefs", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	static synchronized Storage getInstance(Context context) {
		if (instance == null) instance = new Storage(context.getApplicationContext());
		return instance;
	}

	// Writers; a null string removes the key
	void putString(String key, String value) {
		synchronized (editor) {
			// commit writes synchronously, so a following read sees the value even in another
			// process start.
			editor.putString(key, value).commit();
		}
	}

	void putBoolean(String key, boolean value) {
		synchronized (editor) {
			editor.putBoolean(key, value).commit();
		}
	}

	void putInt(String key, int value) {
		synchronized (editor) {
			editor.putInt(key, value).commit();
		}
	}

	void setLong(String key, long value) {
		synchronized (editor) {
			editor.putLong(key, value).commit();
		}
	}

	private void remove(String key) {
		synchronized (editor) {
			editor.remove(key).commit();
		}
	}

	private String get(String key) {
		// Missing keys read as null; booleans and counts read as false and 0 instead.
		return preferences.getString(key, null);
	}

	String getUserKey() { return get("user_key"); }
	String getReferrerKey() { return get("referrer_key"); }
	String getReferrerRefCode() { return get("referrer_ref_code"); }
	String getFirstLaunchDate() { return get("first_launch_date"); }
	int getLaunchCount() { return preferences.getInt("launch_count", 0); }
	String getFailedRequests() { return get("failed_requests"); }
	String getRemindLaterCampaigns() { return get("remind_later_campaigns"); }
	String getAttributionResponse() { return get("check_attribution_response"); }
	String getVersionKey() { return get("x_version_key"); }
	String getAdvertisingId() { return get("advertising_id"); }
	String getExistingUserFlag() { return get("is_existing_user_by_user"); }
	String getRewardType() { return get("reward_type"); }
	String getAttributionSetting() { return get("attribution_setting"); }
	boolean isExistingUser() { return preferences.getBoolean("is_existing_user", false); }
	boolean hasReferrer() { return preferences.getBoolean("has_referrer", false); }
	boolean isReferrerConfirmed() { return preferences.getBoolean("is_referrer_confirmed", false); }
	boolean isCampaignReady() { return preferences.getBoolean("is_campaign_ready", false); }
	boolean isSdkDisabled() { return preferences.getBoolean("is_sdk_disabled", false); }
	boolean isProductAttributionDone() { return preferences.getBoolean("prod_attr_check_done", false); }

	/** The server's kill switch: set by an install answer that disables the SDK. */
	boolean isRequestBlocked() { return isSdkDisabled(); }

	/** The summary list of active campaigns (id and type), as a JSON array. */
	String getCampaignsJson() { return get("campaigns_list"); }

	boolean hasCampaigns() {
		String s = getCampaignsJson();
		// Only the exact text "[]" counts as empty; a missing list also gives false.
		return s != null && !s.equals("[]");
	}

	/**
	 * Each campaign keeps its own data under its id, for example key campaign_data_42 for id 42.
	 */
	String getCampaignData(String campaignId) { return get("campaign_data_" + campaignId); }

	void saveCampaignData(String campaignId, String json) { putString("campaign_data_" + campaignId, json); }

	String getPopupLastShownDate(String campaignId) { return get("popup_last_shown_date_" + campaignId); }

	int getPopupShownCount(String campaignId) { return preferences.getInt("popup_shown_count_" + campaignId, 0); }

	String getImagePath(SocialApp app) { return get("image_path_" + app.name()); }

	void setImagePath(SocialApp app, String path) { putString("image_path_" + app.name(), path); }

	void clearRefreshImages(String campaignId) { remove("should_refresh_images_" + campaignId); }

	/** A campaign that changed on the server keeps its data but has its images fetched again. */
	void setRefreshImages(String campaignId) { putBoolean("should_refresh_images_" + campaignId, true); }

	void removeCampaignSettings(String campaignId) {
		// Clears the popup history, so the campaign's popup counts start again from zero.
		remove("popup_last_shown_date_" + campaignId);
		remove("popup_shown_count_" + campaignId);
	}

	/**
	 * Only clears the image refresh flag; no image data is removed here.
	 */
	void removeCampaignImage(String campaignId) { clearRefreshImages(campaignId); }

	void removeCampaignDetails(String campaignId) { remove("campaign_data_" + campaignId); }

	void removeCampaignRewards(String campaignId) { remove("campaign_rewards_" + campaignId); }
}
