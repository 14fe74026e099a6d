/*
 * Posts a product share record built by the caller. A replayed request is removed on success,
 * which triggers replay of the rest. A fresh request that fails is saved unless the status is 400
 * or 103.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

final class ProductSharesRequest extends ApiRequest {

    ProductSharesRequest(Context context, JSONObject paramsJson) {
        super(context, Constants.ApiEndpoints.RecordProductShares, paramsJson);
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        if (localId != null) {
            CyveRiaUtils.removeFailedRequest(prefs, localId);
            cyveRia.retryFailedRequests();
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        if (localId == null) {
            // Negative statuses are always saved; 400 and 103 are never saved.
            if (statusCode < 0 || !(statusCode == 400 || statusCode == 103)) {
                cyveRia.saveFailedRequest(endpoint, body);
            }
        }
    }
}
