/*
 * Collects a device profile, with optional emulator, root and advertising ID data, and posts it.
 * On a reply whose "success" is true, the exact body that was sent is stored as "dev_profile".
 * Nothing happens on error.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

final class DeviceProfileRequest extends ApiRequest {

    DeviceProfileRequest(Context context) {
        super(context, Constants.ApiEndpoints.RecordDevProfile);
        this.body = buildRequestBody();
    }

    private JSONObject buildRequestBody() {
        final JSONObject paramsJson = new JSONObject();
        JSONObject additionals = new JSONObject();
        try {
            paramsJson.put("userkey", prefs.getUserKey());
            paramsJson.put("sdkversion", "V2.0.9");
            additionals.put("networktype", utils.getNetworkType());
            paramsJson.put("devicewidth", utils.getDeviceWidth());
            paramsJson.put("deviceheight", utils.getDeviceHeight());

            additionals.put("appversion", utils.getAppVersion());
            additionals.put("osversion", CyveRiaUtils.getOsVersion());
            additionals.put("devicename", CyveRiaUtils.getDeviceName());

            // Each check is added only when its config flag is on, so the server may receive any
            // subset of "edc", "rdc" and "advid".
            if (CyveRia.config.runEmulatorChecks)
                paramsJson.put("edc", utils.getEmulatorCheck());
            if (CyveRia.config.runRootChecks) {
                // "rdc" is five 0/1 digits in fixed order: test-keys tag, Superuser.apk present,
                // su binary, root apps, writable system. For example "10100" means only the first
                // and third checks hit.
                paramsJson.put("rdc", ((Build.TAGS != null && Build.TAGS.contains("test-keys")) ? 1 : 0) + ""
                        + (new File("/system/app/Superuser.apk").exists() ? 1 : 0)
                        + (CyveRiaUtils.hasSuBinary() ? 1 : 0)
                        + (CyveRiaUtils.hasRootApps() ? 1 : 0)
                        + (utils.hasRwSystem() ? 1 : 0));
            }

            if (CyveRia.config.collectAdvertisingId) {
                String advId = prefs.getAdvertisingId();
                // Generated only when none is stored, then persisted, so later requests send the
                // same ID.
                if (advId == null) {
                    advId = utils.generateAdvertisingId();
                    prefs.putString("advertising_id", advId);
                }

                paramsJson.put("advid", advId);
            }

            if (additionals.length() > 0)
                paramsJson.put("udls", CyveRiaUtils.encodeText(additionals.toString()));

        } catch (Exception ignore) {
        }

        return paramsJson;
    }

    @Override
    final void onSuccess(ApiResponse response, CyveRia cyveRia) {

        try {
            // A null response or a missing "success" throws and is ignored, leaving the stored
            // profile unchanged.
            boolean success = response.json.getBoolean("success");
            if (success) {
                prefs.putString("dev_profile", body.toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    final void onError(int statusCode, String error, CyveRia cyveRia) {
    }
}
