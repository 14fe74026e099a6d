/*
 * Sends a referral code the user typed and reports the outcome to CyveRia through
 * onSubmitReferralResponse. On a successful answer the code becomes the stored referrer code and
 * the answer's referrer details are saved. Both paths report back, so the caller always hears
 * once.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Applies a referral code the user typed, making its owner the user's referrer.
 */
final class SubmitReferralRequest extends ApiRequest {
	private final String referralCode;

	SubmitReferralRequest(Context context, String referralCode, String referrerKey) {
		super(context, Constants.ApiEndpoints.SubmitReferralCode);
		this.referralCode = referralCode;
		try {
			body.put("userkey", prefs.getUserKey());
			body.put("referrerCode", referralCode);
			// The referrer key is added only when one is given.
			if (!TextUtils.isEmpty(referrerKey)) body.put("referrerKey", referrerKey);
		} catch (Exception e) {
		}
	}

	@Override
	void onSuccess(ApiResponse response, CyveRia cyveRia) {
		String message = null;
		boolean success = false;
		try {
			JSONObject json = response.json;
			// A missing JSON body throws here and goes to the catch, which supplies a default
			// message.
			message = json.optString("Message");
			// getBoolean throws when success is missing, so such an answer counts as failure.
			success = json.getBoolean("success");
			if (success) {
				prefs.putString("referrer_ref_code", referralCode);
				CyveRiaUtils.saveUserInfo(prefs, json);
			}
		} catch (Exception e) {
			if (TextUtils.isEmpty(message)) message = "Exception while parsing response data.";
		}
		// A "Success" message (any case) or no message is passed as null; for example, a refusal
		// with "Invalid code" passes that text.
		cyveRia.onSubmitReferralResponse(success,
				TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message);
	}

	@Override
	void onError(int statusCode, String error, CyveRia cyveRia) {
		// Without an error text, a message looked up for the status code is passed instead.
		cyveRia.onSubmitReferralResponse(false, error != null ? error : ErrorMessage.getMessage(statusCode));
	}
}
