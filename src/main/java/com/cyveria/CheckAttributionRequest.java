/*
 * Collects device, user agent and referrer values into the attribution body. The device id and the
 * device details are each wrapped in their own JSON object and encoded before sending. On success
 * the response is enriched from local state: the existing-user flag, a fallback referrer code and
 * the decoded welcome message. It is then saved to prefs with the request copy and handed to the
 * callback, while any failure yields a null response and an error text.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Request to the CheckForAttribution endpoint. The same fields are also copied flat into
 * requestParams, and onSuccess stores that copy next to the response.
 */
final class CheckAttributionRequest extends ApiRequest {

	/**
	 * Replaced on each buildParams call; it holds the values before encoding, unlike body.
	 */
	JSONObject requestParams;
	// Path of the install and stats addresses, before the app key
	static final String urlPath = "/android";

	CheckAttributionRequest(Context context, String referrerCode) {
		super(context, Constants.ApiEndpoints.CheckForAttribution);
		this.body = buildParams(referrerCode);
	}
	
	private JSONObject buildParams(String referrerCode) {
		requestParams = new JSONObject();
		JSONObject body = new JSONObject();
		final JSONObject deviceJson = new JSONObject();
		try {
			final JSONObject keyDeviceId = new JSONObject();

            String deviceId = getDeviceId();
			keyDeviceId.put("deviceId", deviceId);
            requestParams.put("deviceId", deviceId);

            String deviceMode = CyveRiaUtils.getDeviceModel();
			deviceJson.put("DeviceModel", deviceMode);
            requestParams.put("DeviceModel", deviceMode);

            String osVersion = CyveRiaUtils.getOsVersion();
			deviceJson.put("OSVersion", osVersion);
            requestParams.put("OSVersion", osVersion);

            String deviceOSName = CyveRiaUtils.getOsName();
			deviceJson.put("DeviceOSName", deviceOSName);
            requestParams.put("DeviceOSName", deviceOSName);

			String userAgent = CyveRiaUtils.getUserAgent();
			body.put("UserAgent", userAgent);
            requestParams.put("UserAgent", userAgent);

            String referrerKey = prefs.getReferrerKey();
			body.put("referrerKey", referrerKey);
            requestParams.put("referrerKey", referrerKey);

			// A null or empty caller code falls back to the referrer code held in prefs.
			if (TextUtils.isEmpty(referrerCode)){
				referrerCode = prefs.getReferrerRefCode();
			}
			body.put("referrerCode", referrerCode);
            requestParams.put("referrerCode", referrerCode);

			// JSONObject.put with a null value removes the key, so a null device id leaves
			// keyDeviceId empty and unqkey is omitted; keydid is omitted only when model, OS
			// version and OS name are all null.
			if (keyDeviceId.length() > 0) {
				body.put("unqkey", CyveRiaUtils.encodeText(keyDeviceId.toString()));
			}
			if (deviceJson.length() > 0) {
				body.put("keydid", CyveRiaUtils.encodeText(deviceJson.toString()));
			}
		} catch (Exception e) {

		}
		return body;
	}


	@Override
	public final void onError(int error, String message, CyveRia cyveRia) {
		if (message == null)
			message = ErrorMessage.getMessage(error);
		cyveRia.onCheckAttributionResponse(null, message);
	}

	@Override
	public final void onSuccess(ApiResponse data, CyveRia cyveRia) {
		JSONObject response = data.json;
		String message = null;
		try {
			message = response.optString("Message");
			if (prefs.isExistingUser()) {
				response.put("isExistingUser", true);
			}
			// optString gives "" for a missing key, so both a missing and an empty referrerCode
			// are replaced by the stored one.
			if (response.optString("referrerCode").equals("")) {
				response.put("referrerCode", prefs.getReferrerRefCode());
			}

            // getString throws when welcomeMessage is absent, which skips both prefs writes and
            // ends in the catch with a null response.
            response.put("welcomeMessage", CyveRiaUtils.decodeText(response.getString("welcomeMessage")));
			prefs.putString("check_attribution_request", requestParams.toString());
			prefs.putString("check_attribution_response", response.toString());

			// The response goes out even when Message holds text: "Success" or empty becomes a
			// null error, while for example "Code expired" is passed along with the response.
			cyveRia.onCheckAttributionResponse(response, !TextUtils.isEmpty(message) && !message.equalsIgnoreCase("Success") ? message : null);
		} catch (Exception e) {
			message = TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? "Exception while parsing response data." : message;
			cyveRia.onCheckAttributionResponse(null, message);
		}
	}
}
