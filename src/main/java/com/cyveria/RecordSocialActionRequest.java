package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * This class encapsulates the request and CyveRia response for the RecordSocialActions api, which is used to record
 * social tasks.
 *
 */
final class RecordSocialActionRequest extends ApiRequest
{
    RecordSocialActionRequest(Context context, JSONObject socialActionData)
    {
        super(context, Constants.ApiEndpoints.RecordSocialActions, socialActionData);
    }

    @Override
    public final void onError(int errorCode, String errorMessage, CyveRia cyveRia)
    {
        // Only a first attempt, with no localId, is saved for retry, and never when the code is
        // 400 or 103.
        if (localId == null)
        {
            if (errorCode > 0 && (errorCode == 400 || errorCode == 103))
                return;
            cyveRia.saveFailedRequest(endpoint, body);
        }
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia)
    {
        // A successful retry removes its saved copy, then retries the rest.
        if (localId != null)
        {
            CyveRiaUtils.removeFailedRequest(prefs, localId);
            cyveRia.retryFailedRequests();
        }
    }
}
