/*
 * Fetches the current user's coupons and reports a status, the coupon array and an optional error.
 * The reply must hold both "success" and "coupons"; if either is missing, the callback gets false
 * with no coupons.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class UserCouponsRequest extends ApiRequest {

    UserCouponsRequest(Context context) {
        super(context, Constants.ApiEndpoints.GetUserCoupons);
        this.body = buildRequestBody();
    }

    private JSONObject buildRequestBody() {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("userkey", prefs.getUserKey());
        } catch (Exception ignore) {
        }

        return paramsJson;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        String msg = null;

        try {
            boolean status = response.json.getBoolean("success");
            msg = response.json.optString("Message");
            cyveRia.onUserCouponsResponse(status, response.json.getJSONArray("coupons"), TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success") ? null : msg);
        } catch (Exception e) {
            // A server message read before the failure is kept. For example, success true, Message
            // "Expired" and no "coupons" gives false, null and "Expired".
            if (TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success"))
                msg = "Exception while parsing response data.";

            cyveRia.onUserCouponsResponse(false, null, msg);
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // A null error falls back to the message for the status code.
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onUserCouponsResponse(false, null, error);
    }
}
