package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class ProductAttributionRequest extends ApiRequest {

    ProductAttributionRequest(Context context, JSONObject paramsJson) {
        super(context, Constants.ApiEndpoints.RecordProductAttribution);
        params = paramsJson;
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia avHelper) {
        if (localId != null) {
            CyveRiaUtils.removeStoredRequest(prefs, localId);
            avHelper.refreshRequests();
        }

        boolean status = false;
        boolean repeatProductAttribution = true;

        try {
            // A null response or a missing "success" throws into the empty catch. The callback
            // below then receives null.
            status = response.json.getBoolean("success");
            response.json.put("attributionDate", CyveRiaUtils.currentTimeStamp());

            if (status)
                utils.saveAttributionData(prefs, response.json);

            if (!prefs.isProductAttributionChecked()) {
                // When the server answers for a different click id than the stored one,
                // attribution is re-run with the stored id and this round's callbacks are
                // suppressed.
                if (CyveRia.hasClickId && !TextUtils.isEmpty(prefs.getClickId()) && !TextUtils.isEmpty(response.json.optString("clickId")) && !response.json.getString("clickId").equalsIgnoreCase(prefs.getClickId())) {
                    repeatProductAttribution = false;
                    avHelper.recordProductAttribution(prefs.getClickId(), null);
                } else {
                    prefs.setBoolean("prod_attr_check_done", true);
                    CyveRia.hasClickId = false;
                }
            }

            // A request sent without a user key is stored for replay, unless it was itself a
            // replay or a re-run is pending.
            if ((!params.has("userkey") || TextUtils.isEmpty(params.getString("userkey"))) && repeatProductAttribution && localId == null) {
                avHelper.saveFailedRequest(requestType, params);
            }
        } catch (Exception e) {
        }

        String msg = null;
        // msg is always null here, so the callback never receives an error on this path.
        if (repeatProductAttribution) {
            avHelper.onProductAttributionResponse(status ? response.json : null, msg);
            avHelper.notifyProductAttributionData();
        }
    }

    @Override
    public final void onFailure(int statusCode, String error, CyveRia avHelper) {
        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        // A null error falls back to the text for the status code.
        avHelper.onProductAttributionResponse(null, error);
        avHelper.notifyProductAttributionData();
    }
}
