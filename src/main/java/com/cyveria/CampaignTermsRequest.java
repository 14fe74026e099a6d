/*
 * Builds the campaign terms request from the stored user key and a campaign id, and turns the
 * server reply into one callback carrying either the decoded terms text or an error message.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class CampaignTermsRequest extends ApiRequest{




	CampaignTermsRequest(Context context, String campaignId) {
		super(context, Constants.ApiEndpoints.GetCampaignTerms);
		this.body = buildParams(campaignId);
	}



	/**
	 * A failing put is swallowed, so the body keeps whatever keys were added before it.
	 */
	private JSONObject buildParams(String campaignId) {
		JSONObject body = new JSONObject();
		try {

			String userKey = prefs.getUserKey();
			body.put("userkey", userKey);
			body.put("campaignid", campaignId);
		} catch (Exception e) {

		}
		return body;
	}

	@Override
	public final void onError(int error, String message, CyveRia cyveRia) {
		if (message == null)
			message = ErrorMessage.getMessage(error);
		cyveRia.onCampaignTermsReceived(null, message);
	}

	@Override
	public final void onSuccess(ApiResponse data, CyveRia cyveRia) {
		JSONObject response = data.json;
		try {
			// A missing Message key throws here, so the callback gets the fixed parsing text
			// instead of terms.
			String message = response.getString("Message");

			cyveRia.onCampaignTermsReceived(CyveRiaUtils.decodeText(message), null);
		} catch (Exception e) {
			cyveRia.onCampaignTermsReceived(null, "Exception while parsing response data.");
		}
	}
}
