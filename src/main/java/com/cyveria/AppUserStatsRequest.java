/*
 * Builds one device and app statistics record for the current user, posts it, and on success
 * stamps the time in milliseconds under "last_user_stats_time". The constructor fills the
 * inherited body once, so every value reflects the moment the request was constructed. getUrl
 * replaces the endpoint address with one built from CheckAttributionRequest.urlPath and the app
 * key. Failures change nothing.
 */
package com.cyveria;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

final class AppUserStatsRequest extends ApiRequest {

    AppUserStatsRequest(Context context) {
        super(context, Constants.ApiEndpoints.RecordAppUserStats);
        this.body = buildRequestBody();
    }

    private JSONObject buildRequestBody() {
        JSONObject paramsJson = new JSONObject();
        JSONObject additionals = new JSONObject();
        try {
            // The formatter is static and shared, so its zone is forced to UTC just before use;
            // otherwise the timestamp would follow whatever zone it last held.
            CyveRiaUtils.utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String recordedDtm = CyveRiaUtils.utcFormat.format(new Date());

            paramsJson.put("userkey", prefs.getUserKey());
            additionals.put("devicename", CyveRiaUtils.getDeviceName());
            additionals.put("osversion", CyveRiaUtils.getOsVersion());
            additionals.put("applicationversion", utils.getAppVersion());
            paramsJson.put("devicewidth", utils.getDeviceWidth());
            paramsJson.put("deviceheight", utils.getDeviceHeight());
            additionals.put("networktype", utils.getNetworkType());
            paramsJson.put("recordeddatetime", recordedDtm);
            additionals.put("maskedipaddress", CyveRiaUtils.getMaskedIpAddress());
            paramsJson.put("sdkversion", "V2.0.9");
            // When enabled, the advertising ID is generated only if none is stored, then
            // persisted, so later requests reuse the same value.
            if (CyveRia.config.collectAdvertisingId) {
                String advId = prefs.getAdvertisingId();
                if (advId == null) {
                    advId = utils.generateAdvertisingId();
                    prefs.putString("advertising_id", advId);
                }
                paramsJson.put("advid", advId);
            }
            // The additionals object is not sent field by field; it is serialized and passed
            // through encodeText into the single "udls" field.
            if (additionals.length() > 0)
                paramsJson.put("udls", CyveRiaUtils.encodeText(additionals.toString()));

        } catch (Exception ignore) {
        }

        // If any put throws, filling stops but fields already added stay, so a partial body is
        // sent.
        return paramsJson;
    }

    @Override
    public final String getUrl() {
        return "https://stats.referral-sdk.example/sdk/v2_0" + CheckAttributionRequest.urlPath + "/" + utils.getAppKey();
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        prefs.setLong("last_user_stats_time", System.currentTimeMillis());
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // Failures are ignored.
    }
}
