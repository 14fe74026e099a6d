/*
 * Asks the server to replace the user's referral code with a custom one. Once the server reports
 * success, it rewrites every stored campaign and its in-memory details to use the new code.
 * Exceptions are swallowed, and the callback always fires with the success flag and any message
 * other than "Success".
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomReferralCodeRequest extends ApiRequest{


	/**
	 * Kept as a field because onSuccess needs it again to rebuild the codes.
	 */
	String customCode;

	CustomReferralCodeRequest(Context context, String referrerCode) {
		super(context, Constants.ApiEndpoints.CustomizeReferralCode);
		this.customCode = referrerCode;
		this.body = buildParams();
	}



	private JSONObject buildParams() {
		JSONObject body = new JSONObject();
		try {
			String userKey = prefs.getUserKey();
			body.put("userkey", userKey);
			body.put("customUrlTag", customCode);

		} catch (Exception e) {

		}
		return body;
	}

	@Override
	public final void onError(int error, String message, CyveRia cyveRia) {
		if (message == null)
			message = ErrorMessage.getMessage(error);
		cyveRia.onCustomRefCodeResponse(false, message);
	}

	@Override
	public final void onSuccess(ApiResponse data, CyveRia cyveRia) {
		JSONObject response = data.json;
		boolean isSuccess = false;
		String message = null;
		try {
			isSuccess = response.getBoolean("success");
			message = response.optString("Message");
			if (isSuccess){
				String allCampaigns = prefs.getCampaignsJson();
				JSONArray campaignJson = new JSONArray(allCampaigns);
				for (int i = 0; i < campaignJson.length(); i++){
					JSONObject jsonObject = campaignJson.getJSONObject(i);
					String campaignId = jsonObject.getString("campaignId");
					String campString = prefs.getCampaignData(campaignId);
					JSONObject campJson = new JSONObject(campString);
					String shortCode = campJson.getString("shortCode");
					// Only the part after the last '-' is kept: shortCode "abc-X7" with customCode
					// "john" becomes "john-X7"; with no '-' lastIndexOf is -1 and "abc" becomes
					// "john-abc".
					String refCode = shortCode.substring(shortCode.lastIndexOf("-")+1);
					shortCode = customCode+"-"+refCode;
					campJson.put("referralCode", customCode);
					campJson.put("shortCode", shortCode);
					prefs.saveCampaignData(campaignId, campJson.toString());

					// Index i is shared between the prefs campaign list and
					// cyveRia.campaignDetails, so both must be in the same order. The URL keeps
					// everything up to its last '/', turning ".../abc-X7" into ".../john-X7". An
					// exception here stops the loop with earlier campaigns already saved.
					String shareUrl = cyveRia.campaignDetails.get(i).shareUrl.substring(0, cyveRia.campaignDetails.get(i).shareUrl.lastIndexOf("/")+1);
					cyveRia.campaignDetails.get(i).referralCode = customCode;
					cyveRia.campaignDetails.get(i).shortCode = shortCode;
					cyveRia.campaignDetails.get(i).shareUrl = shareUrl+shortCode;
				}
			}
		} catch (Exception e) {
		}
		message = TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message;
		cyveRia.onCustomRefCodeResponse(isSuccess, message);
	}
}
