/*
 * Builds the registration body from a new random user key, device data, referrer values held in
 * prefs and optional UserDetails, copying the user's fields into userProperties as well. On
 * success it stores the server's user key, referrer code and user info, sets isRegistered and
 * drains queued work. On error it fails every pending CyveRia callback with one shared message.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONObject;

class RegisterRequest extends ApiRequest
{
	private UserDetails userDetails;
    JSONObject userProperties;

	RegisterRequest(Context context, UserDetails userDetails)
	{
		super(context, Constants.ApiEndpoints.Register);

        userProperties = new JSONObject();
		this.userDetails = userDetails;
		body = buildRegisterJson();
	}

	private JSONObject buildRegisterJson() {
		final JSONObject params = new JSONObject();
		final JSONObject uniqueKeyJson = new JSONObject();
		final JSONObject locationJson = new JSONObject();
		final JSONObject deviceJson = new JSONObject();
		try {
			// Gives a 32-character hex string, because the UUID's hyphens are removed; prefs keep
			// the key the server returns in onSuccess, not this one.
			params.put("userkey", UUID.randomUUID().toString().replaceAll("-", ""));

			uniqueKeyJson.put("deviceId", getDeviceId());

			deviceJson.put("DeviceModel", CyveRiaUtils.getDeviceModel());
			deviceJson.put("OSVersion", CyveRiaUtils.getOsVersion());
			deviceJson.put("DeviceOSName", CyveRiaUtils.getOsName());

			params.put("UserAgent", CyveRiaUtils.getUserAgent());

			// Set from prefs first, then overwritten below when userDetails carries a non-empty
			// referrerCode.
			params.put("ReferrerCode", prefs.getReferrerRefCode());
			if (userDetails != null) {
				if (!TextUtils.isEmpty(userDetails.emailId)) {
					prefs.putString("user_email", userDetails.emailId);
					uniqueKeyJson.put("EmailId", userDetails.emailId);
                    userProperties.put("EmailId", userDetails.emailId);
				}
				uniqueKeyJson.put("name", userDetails.userName);
                userProperties.put("AppUserName", userDetails.userName);

				params.put("storeid", userDetails.userIdInStore);
                userProperties.put("UserIdInstore", userDetails.userIdInStore);

				// Sent only when the caller marks an existing user and prefs hold no existing-user
				// flag yet; the prefs entry is then written as "true".
				if (userDetails.isExistingUser && prefs.getExistingUserFlag() == null) {
					params.put("isExistingUser", userDetails.isExistingUser);
                    userProperties.put("isExistingUser", userDetails.isExistingUser);
					prefs.putString("is_existing_user_by_user", "true");
				}
				if (!TextUtils.isEmpty(userDetails.referrerCode)) {
					params.put("ReferrerCode", userDetails.referrerCode);
				}

				params.put("pushDeviceToken", userDetails.pushDeviceToken);
                userProperties.put("pushDeviceToken", userDetails.pushDeviceToken);
				if (!TextUtils.isEmpty(userDetails.phone)) {
					locationJson.put("Phone", userDetails.phone);
					userProperties.put("Phone", userDetails.phone);
				}
				if (!TextUtils.isEmpty(userDetails.city)) {
					locationJson.put("city", userDetails.city);
					userProperties.put("city", userDetails.city);
				}
				if (!TextUtils.isEmpty(userDetails.state)) {
					locationJson.put("state", userDetails.state);
					userProperties.put("state", userDetails.state);
				}
				if (!TextUtils.isEmpty(userDetails.country)) {
					locationJson.put("country", userDetails.country);
					userProperties.put("country", userDetails.country);
				}
			}

			if (!TextUtils.isEmpty(prefs.getReferrerKey()))
				params.put("ReferrerKey", prefs.getReferrerKey());
			
			// Sent as the text "true" or "false", not as a JSON boolean.
			params.put("isAppUpdate", String.valueOf(isAppUpdate()));

			// Each nested object is serialized, passed through encodeText and added only if it has
			// keys. With no phone, city, state or country, keylid is left out.
			if(uniqueKeyJson.length() > 0)
				params.put("unqkey", CyveRiaUtils.encodeText(uniqueKeyJson.toString()));
			if(locationJson.length() > 0)
				params.put("keylid", CyveRiaUtils.encodeText(locationJson.toString()));
			if(deviceJson.length() > 0)
				params.put("keydid", CyveRiaUtils.encodeText(deviceJson.toString()));

		} catch (Exception e) {}

		return params;
	}

	@Override
	public final void onError(int errCode, String errorMsg,	CyveRia cyveRia) {
		// The registration error is reported only while registrationErrorReported is false.
		if (!cyveRia.registrationErrorReported)
			cyveRia.reportRegistrationError(errCode, errorMsg);

		// Every callback below gets this one message: the server text if present, otherwise the
		// text looked up for the code.
		String message = errorMsg != null ? errorMsg : ErrorMessage.getMessage(errCode);

		cyveRia.onInitFinished(false, null, message);
		cyveRia.onCampaignsReady(message);

		cyveRia.processQueue();
		cyveRia.onUpdateUserInfoResponse(false, message);
		cyveRia.onSubmitReferralResponse(false, message);
		cyveRia.onConversionEventResponse(false, null, message);
		cyveRia.onCustomRefCodeResponse(false, message);
		cyveRia.onUserRewardsResponse(null, message);
		cyveRia.onFriendsResponse(null, message);
		cyveRia.onUserCouponsResponse(false, null, message);
		cyveRia.onUserRewardDetailResponse(null, message);
		cyveRia.onRedeemResponse(false, message);
		cyveRia.onCampaignTermsReceived(null, message);

		cyveRia.clearQueue();
		cyveRia.onCouponPoolsResponse(null, message);
	}

	@Override
	public final void onSuccess(final ApiResponse response, final CyveRia cyveRia) {
		String message = null;
		try {
			JSONObject json = response.json;
            message = json.optString("Message");
			// getString throws when either key is absent, sending control to the catch. A JSON
			// null reads as the text "null", which the check below rejects.
			String userKey = json.getString("userKey");
            String referrerCode = json.getString("referrerCode");

            if(!TextUtils.isEmpty(userKey) && !userKey.equals("null"))
            {
                prefs.putString("user_key", userKey);

                // A server referrer code is kept only when prefs have none, so an earlier code is
                // not replaced.
                if(!TextUtils.isEmpty(referrerCode) && !referrerCode.equals("null") && TextUtils.isEmpty(prefs.getReferrerRefCode()))
                    prefs.putString("referrer_ref_code", referrerCode);

                CyveRiaUtils.saveUserInfo(prefs, json);
                saveUserProperties(userProperties, prefs);
                cyveRia.isRegistered = true;
                cyveRia.processQueue();
                // Request referrer if not yet confirmed.
                if (!json.getBoolean("isReferrerConfirmed") && json.getBoolean("hasReferrer"))
                    cyveRia.fetchReferrerInfo();
                cyveRia.retryFailedRequests();
                cyveRia.onRegistrationComplete();
            }

            // Added even when no valid userKey came back, before the response reaches
            // onInitFinished.
            response.json.put("isNewSession", true);
		} catch (Exception e) {
			// The full error fan-out runs only when no user key is stored yet. onError itself
			// calls onInitFinished(false, ...), and the next line calls it again with the parse
			// message.
			if(TextUtils.isEmpty(prefs.getUserKey())) {
				onError(-102, null, cyveRia);
			}
			cyveRia.onInitFinished(false, null, !TextUtils.isEmpty(message) && !message.equalsIgnoreCase("Success") ? message : "Exception while parsing response data.");
			return;
		}
		// As in the error path, an empty or "Success" message becomes null.
		cyveRia.onInitFinished(true, response.json, !TextUtils.isEmpty(message) && !message.equalsIgnoreCase("Success") ? message : null);
	}
}
