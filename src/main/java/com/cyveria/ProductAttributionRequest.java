/*
 * Posts a product attribution body built by the caller and reports the result. On success it
 * stores attribution data, and it may repeat the request once with the stored referrer key when
 * the server's click ID differs. A body without a user key is saved so that it can be replayed.
 * Callbacks run only when no repeat was started.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class ProductAttributionRequest extends ApiRequest {

    ProductAttributionRequest(Context context, JSONObject paramsJson) {
        super(context, Constants.ApiEndpoints.RecordProductAttribution);
        body = paramsJson;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        // localId is set only for a request replayed from storage; on success it is removed and
        // the remaining stored requests are replayed.
        if (localId != null) {
            CyveRiaUtils.removeFailedRequest(prefs, localId);
            cyveRia.retryFailedRequests();
        }

        boolean status = false;
        boolean repeatProductAttribution = true;
        String msg = null;

        try {
            // A null response or a missing "success" throws into the catch. The callback below
            // then receives null with the parse error.
            status = response.json.getBoolean("success");
            response.json.put("attributionDate", CyveRiaUtils.getCurrentTime());

            if (status)
                utils.saveAttributionData(prefs, response.json);

            if (!prefs.isProductAttributionDone()) {
                // A repeat happens only while attribution is not done, a click ID is pending, and
                // both the stored referrer key and the reply's clickId are non-empty and differ;
                // otherwise attribution is marked done.
                if (CyveRia.hasClickId && !TextUtils.isEmpty(prefs.getReferrerKey()) && !TextUtils.isEmpty(response.json.optString("clickId")) && !response.json.getString("clickId").equalsIgnoreCase(prefs.getReferrerKey())) {
                    repeatProductAttribution = false;
                    cyveRia.recordProductAttribution(prefs.getReferrerKey(), null);
                } else {
                    prefs.putBoolean("prod_attr_check_done", true);
                    CyveRia.hasClickId = false;
                }
            }

            // A fresh request sent without a user key is stored for replay, unless a repeat was
            // started.
            if ((!body.has("userkey") || TextUtils.isEmpty(body.getString("userkey"))) && repeatProductAttribution && localId == null) {
                cyveRia.saveFailedRequest(endpoint, body);
            }
        } catch (Exception e) {
            msg = "Exception while parsing response data.";
        }

        // msg is null unless the response failed to parse.
        if (repeatProductAttribution) {
            cyveRia.onProductAttributionResponse(status ? response.json : null, msg);
            cyveRia.notifyProductAttributionData();
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        cyveRia.onProductAttributionResponse(null, error);
        cyveRia.notifyProductAttributionData();
    }
}
