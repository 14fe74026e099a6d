/*
 * Builds a JSON body holding the stored user key and the given activity id (sent as poolId) for
 * the RedeemFromPool endpoint. Both outcomes end in a single onRedeemResponse call on the CyveRia
 * instance, carrying a success flag and an optional message.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class RedeemPoolRequest extends ApiRequest
{
    RedeemPoolRequest(Context context, String activityId)
    {
        super(context, Constants.ApiEndpoints.RedeemFromPool);

        body = buildRequestJson(activityId);
    }

    private JSONObject buildRequestJson(String activityId)
    {
        JSONObject params = new JSONObject();
        // A failed put is swallowed, so the body is sent with whatever fields were set before it.
        try
        {
            params.put("userkey", prefs.getUserKey());
            params.put("poolId", activityId);
        } catch (Exception ex) {}
        return params;
    }

    @Override
    public final void onError(int errCode, String errorMsg, CyveRia cyveRia)
    {
        cyveRia.onRedeemResponse(false, errorMsg != null ? errorMsg : ErrorMessage.getMessage(errCode));
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia)
    {
        String message = null;
        boolean success = false;
        try
        {
            success = response.json.getBoolean("success");
            message = response.json.optString("Message");
        }
        catch (Exception ex)
        {
            message = "Exception while parsing response data.";
        }
        // A message that is empty or equals "Success" (in any case) becomes null. For example,
        // {"success":true,"Message":"Success"} gives onRedeemResponse(true, null).
        cyveRia.onRedeemResponse(success, TextUtils.isEmpty(message) || message.equalsIgnoreCase("Success") ? null : message);
    }
}
