/*
 * Posts an impression or click record built by the caller. A request replayed from storage is
 * removed on success, which triggers replay of the rest. Fresh requests that fail are saved for
 * later.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class ImpressionsClicksRequest extends ApiRequest {

    ImpressionsClicksRequest(Context context, JSONObject paramsJson) {
        super(context, Constants.ApiEndpoints.RecordImpressionsClicks, paramsJson);
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        // localId is set only for replayed requests.
        if (localId != null) {
            CyveRiaUtils.removeFailedRequest(prefs, localId);
            cyveRia.retryFailedRequests();
        }

        try {
            // statsId is taken only when the body's "impression" is true; a missing key throws and
            // is ignored.
            if (response.json != null && body.getBoolean("impression"))
                cyveRia.campaignStatsId = response.json.getString("statsId");
        } catch (Exception ignore) {
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        //Requests that are already stored are not saved again
        if (localId == null) {
            //Server errors 400 and 103 are not retried
            if (statusCode < 0 || !(statusCode == 400 || statusCode == 103)) {
                // With 500 or -1 the body is saved; with 400 or 103 it is dropped.
                cyveRia.saveFailedRequest(endpoint, body);
            }
        }
    }
}
