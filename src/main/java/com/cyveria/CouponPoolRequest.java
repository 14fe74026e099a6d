/*
 * Requests the coupon pools of one campaign for the current user and hands the reply to CyveRia. A
 * message is treated as an error only when it is present and not "Success". On failure the
 * callback gets null data with the error text.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class CouponPoolRequest extends ApiRequest {

    CouponPoolRequest(Context context, String campaignId) {
        super(context, Constants.ApiEndpoints.GetCouponPools);
        this.body = buildRequestBody(campaignId);
    }

    private JSONObject buildRequestBody(String campaignId) {
        JSONObject paramsJson = new JSONObject();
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

        // A null response JSON leaves msg null, so the callback receives null data and a null
        // error.
        boolean status = TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success");
        cyveRia.onCouponPoolsResponse(response.json, status ? null : msg);
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // A null error falls back to the message for the status code.
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onCouponPoolsResponse(null, error);
    }
}
