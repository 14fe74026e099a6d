/*
 * Asks the server who referred this user, using the stored referrer key and either the given or
 * the stored referral code. The answer's referrer details are saved, and waiting code is told the
 * details are ready in every case.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

/**
 * Asks who referred this user, from the stored click id and referral code, and stores the
 * answer's referrer details.
 */
final class ReferrerInfoRequest extends ApiRequest {

	ReferrerInfoRequest(Context context, String referrerCode) {
		super(context, Constants.ApiEndpoints.GetReferrerInfo);
		try {
			body.put("userkey", prefs.getUserKey());
			body.put("referrerKey", prefs.getReferrerKey());
			// An empty code falls back to the stored one; a null value leaves that field out of
			// the body.
			body.put("referrerCode", TextUtils.isEmpty(referrerCode) ? prefs.getReferrerRefCode() : referrerCode);
		} catch (Exception e) {
		}
	}

	@Override
	void onSuccess(ApiResponse response, CyveRia cyveRia) {
		if (response.json != null && response.json.optBoolean("success"))
			CyveRiaUtils.saveUserInfo(prefs, response.json);
		// Notified even when success is false, so waiting code never hangs on a refused answer.
		cyveRia.notifyReferrerDetailsReady();
	}

	@Override
	void onError(int statusCode, String error, CyveRia cyveRia) {
		// Called on failure too, so waiters are released whatever the outcome.
		cyveRia.notifyReferrerDetailsReady();
	}
}
