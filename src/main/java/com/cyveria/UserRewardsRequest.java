/*
 * Posts a caller-built rewards query and passes the reply to CyveRia. A message that is empty or
 * "Success" counts as no error. On failure the callback gets null data with the error text,
 * falling back to the message for the status code.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class UserRewardsRequest extends ApiRequest {

    UserRewardsRequest(Context context, JSONObject paramsJson) {
        super(context, Constants.ApiEndpoints.GetUserRewards, paramsJson);
    }

    @Override
    final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        String msg = null;
        if (response.json != null)
            msg = response.json.optString("Message");

        cyveRia.onUserRewardsResponse(response.json, TextUtils.isEmpty(msg) || msg.equalsIgnoreCase("Success") ? null : msg);
    }

    @Override
    final void onError(int statusCode, String error, CyveRia cyveRia) {
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onUserRewardsResponse(null, error);
    }
}
