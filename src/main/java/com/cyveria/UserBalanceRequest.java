/*
 * Requests the current user's balance for one campaign and passes the reply to CyveRia. A message
 * that is empty or "Success" counts as no error. On failure the callback gets null data with the
 * error text, falling back to the status code's message.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class UserBalanceRequest extends ApiRequest {

    UserBalanceRequest(Context context, String campaignId) {
        super(context, Constants.ApiEndpoints.GetUserBalance);
        this.body = buildRequestBody(campaignId);
    }

    private JSONObject buildRequestBody(String campaignId) {
        final JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("userkey", prefs.getUserKey());
            paramsJson.put("campaignid", campaignId);
        } catch (Exception ignore) {
        }

        return paramsJson;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        String msg = null;
        if (response.json != null)
            msg = response.json.optString("Message");

        // A null response JSON leaves msg null, so the callback gets null data and no error.
        cyveRia.onUserRewardDetailResponse(response.json, TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success") ? null : msg);
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onUserRewardDetailResponse(null, error);
    }
}
