/*
 * Fetches one page of the current user's friends, with the page index and size put into the body
 * unchanged, and passes the reply to CyveRia. A message that is empty or "Success" counts as no
 * error. On failure the callback gets null data and the error text.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class FriendsRequest extends ApiRequest {

    FriendsRequest(Context context, int pageIndex, int pageSize) {
        super(context, Constants.ApiEndpoints.RequestGetFriends);
        this.body = buildRequestBody(pageIndex, pageSize);
    }

    private JSONObject buildRequestBody(int pageIndex, int pageSize) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("userkey", prefs.getUserKey());
            paramsJson.put("pageindex", pageIndex);
            paramsJson.put("pagesize", pageSize);
        } catch (Exception ignore) {
        }

        return paramsJson;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        String msg = null;
        if (response.json != null)
            msg = response.json.optString("Message");

        // A null response JSON leaves msg null, so the callback receives null data with no error.
        boolean status = TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success");
        cyveRia.onFriendsResponse(response.json, status ? null : msg);
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // A null error falls back to the message for the status code.
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onFriendsResponse(null, error);
    }
}
