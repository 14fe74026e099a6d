/*
 * Base of every server call: a subclass picks its endpoint and fills body in its constructor, and
 * the answer comes back through onSuccess or onError together with the CyveRia instance. Both
 * constructors fetch the shared Storage and CyveRiaUtils singletons before a subclass body runs,
 * so subclass constructors can read stored keys such as the user key. Besides building requests,
 * the class writes stored state: isAppUpdate records the app version and saveUserProperties
 * records the last user properties sent.
 */
package com.cyveria;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyveria.Constants.ApiEndpoints;

/**
 * One call to the referral server. The body is sent as JSON (as a query string for GET);
 * localId is set when the request is a replay of a stored failed request.
 */
abstract class ApiRequest {
	static final String BASE_URL = "https://api.referral-sdk.example/v2/";

	Context context;
	Storage prefs;
	CyveRiaUtils utils;
	ApiEndpoints endpoint;
	/**
	 * Never null: the constructor only replaces this empty object when a body is given, so
	 * subclasses can always put into it.
	 */
	JSONObject body = new JSONObject();
	String localId;

	ApiRequest(Context context, ApiEndpoints endpoint) {
		this(context, endpoint, null);
	}

	ApiRequest(Context context, ApiEndpoints endpoint, JSONObject body) {
		this.context = context;
		this.prefs = Storage.getInstance(context);
		this.utils = CyveRiaUtils.getInstance(context);
		this.endpoint = endpoint;
		if (body != null) this.body = body;
	}

	/** The base address followed by the endpoint name. */
	String getUrl() {
		// The enum constant's name is the path, so the Register endpoint ends the URL with
		// "Register", and renaming a constant changes its URL.
		return BASE_URL + endpoint.name();
	}

	/** Only the install (RI) request is a GET. */
	boolean isGetRequest() {
		return endpoint == ApiEndpoints.RI;
	}

	boolean isCritical() {
		return false;
	}

	/** Puts the current user key into the body of a request queued before it was known. */
	void reset() {
		try {
			// Nothing is put while no user key is stored, so a later reset can still fill it; a
			// JSON failure leaves the body unchanged.
			if (prefs.getUserKey() != null) body.put("userkey", prefs.getUserKey());
		} catch (JSONException e) {
		}
	}

	String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** True when the app version differs from the one seen before; the version is stored. */
	boolean isAppUpdate() {
		String old = prefs.preferences.getString("app_version", null);
		String current = utils.getAppVersion();
		// The version is stored before comparing, so only the first call after a change returns
		// true; a first run has no old value and returns false. For example, with "1.0" stored and
		// "1.1" installed the call returns true, and the next call returns false.
		prefs.putString("app_version", current);
		return old != null && !old.equals(current);
	}

	/** Keeps the user properties sent, which updateAppUserInfo compares against. */
	void saveUserProperties(JSONObject properties, Storage storage) {
		if (properties != null) storage.putString("user_properties", properties.toString());
	}

	abstract void onSuccess(ApiResponse response, CyveRia cyveRia);

	abstract void onError(int statusCode, String error, CyveRia cyveRia);
}
