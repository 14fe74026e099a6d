package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Sends changed user details of a registered user, in the same form as the register request.
 */
final class UpdateUserInfoRequest extends ApiRequest {
	private JSONObject userProperties;

	UpdateUserInfoRequest(Context context, UserDetails d) {
		super(context, Constants.ApiEndpoints.UpdateUserInfo);
		JSONObject unique = new JSONObject();
		JSONObject location = new JSONObject();
		try {
			body.put("userkey", prefs.getUserKey());
			body.put("storeid", d.userIdInStore);
			body.put("pushDeviceToken", d.pushDeviceToken);
			unique.put("EmailId", d.emailId);
			unique.put("name", d.userName);
			location.put("Phone", d.phone);
			location.put("city", d.city);
			location.put("state", d.state);
			location.put("country", d.country);
			String[][] props = { { "EmailId", d.emailId }, { "AppUserName", d.userName },
					{ "UserIdInstore", d.userIdInStore }, { "pushDeviceToken", d.pushDeviceToken },
					{ "Phone", d.phone }, { "city", d.city }, { "state", d.state }, { "country", d.country } };
			// Details not given keep the values sent before
			userProperties = new JSONObject(prefs.preferences.getString("user_properties", "{}"));
			for (String[] p : props)
				if (!TextUtils.isEmpty(p[1])) userProperties.put(p[0], p[1]);
			if (unique.length() > 0) body.put("unqkey", CyveRiaUtils.encodeText(unique.toString()));
			if (location.length() > 0) body.put("keylid", CyveRiaUtils.encodeText(location.toString()));
		} catch (Exception e) {
		}
	}

	@Override
	void onSuccess(ApiResponse response, CyveRia cyveRia) {
		String message = null;
		boolean success = false;
		try {
			message = response.json.optString("Message");
			success = response.json.getBoolean("success");
			if (success) {
				saveUserProperties(userProperties, prefs);
				if (userProperties.has("EmailId")) prefs.putString("user_email", userProperties.getString("EmailId"));
			}
		} catch (Exception e) {
			if (TextUtils.isEmpty(message)) message = "Exception while parsing response data.";
		}
		cyveRia.onUpdateUserInfoResponse(success,
				TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message);
	}

	@Override
	void onError(int statusCode, String error, CyveRia cyveRia) {
		cyveRia.onUpdateUserInfoResponse(false, error != null ? error : ErrorMessage.getMessage(statusCode));
	}
}
