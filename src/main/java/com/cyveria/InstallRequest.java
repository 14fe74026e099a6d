/*
 * Sends the install request for one of three purposes and continues the matching flow. A reply
 * without "success" true stores the server's disable flag and date, then reports a fixed error to
 * the callback for that purpose. A successful reply clears any disabled state, then starts a
 * session, fetches campaigns, sends stats or continues attribution, depending on the reason. Parse
 * failures go through onError, which reports to all three callbacks. getUrl builds the address
 * from a fixed host, CheckAttributionRequest.urlPath and the app key.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

class InstallRequest extends ApiRequest {
    /**
     * Chooses which callback and which follow-up call onSuccess uses.
     */
    RequestType reason;
    /**
     * Passed on to requestCheckAttribution for the ATTRIBUTION reason.
     */
    String referrer;

    InstallRequest(Context context, RequestType reason, String referrer) {
        super(context, Constants.ApiEndpoints.RI);
        this.reason = reason;
        this.referrer = referrer;
    }

    @Override
    public final String getUrl() {
        return "https://ri.referral-sdk.example/RI.svc/v2" + CheckAttributionRequest.urlPath + "/" + utils.getAppKey();
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia cyveRia) {
        try {
            boolean success = response.json.getBoolean("success");
            if (!success) {
                boolean isSdkDisable = response.json.getBoolean("disablesdk");
                prefs.putBoolean("is_sdk_disabled", isSdkDisable);
                // The date is stored only when disabling; otherwise it is reset to 0.
                prefs.setLong("sdk_disable_date", isSdkDisable ? System.currentTimeMillis() : 0L);

                final String error = "You have no active campaigns at this moment.";
                cyveRia.notifyListenersError(0, error);
                if (reason.equals(RequestType.INIT))
                    cyveRia.onInitFinished(false, null, error);
                else if (reason.equals(RequestType.ATTRIBUTION))
                    cyveRia.onCheckAttributionResponse(null, error);
                else
                    cyveRia.onProductAttributionResponse(null, error);

                return;
            }

            // A successful reply lifts an earlier disable.
            if (prefs.isSdkDisabled()) {
                prefs.putBoolean("is_sdk_disabled", false);
                prefs.setLong("sdk_disable_date", 0L);
            }

            switch (reason) {
                case INIT: {
                    String userKey = prefs.getUserKey();

                    // With no user key yet, the session request takes over and init is not
                    // reported here.
                    if (userKey == null) {
                        cyveRia.sendSessionRequest();
                        return;
                    }

                    cyveRia.onInitFinished(true, cyveRia.buildReferrerDetails(), null);

                    // If campaigns are not ready, they are fetched and stats are not sent here;
                    // otherwise stats go out now.
                    if (!prefs.isCampaignReady()) {
                        cyveRia.fetchCampaigns();
                        return;
                    }
                    cyveRia.sendUserStats();
                    cyveRia.sendAppStats();
                    break;
                }
                case ATTRIBUTION: {
                    cyveRia.requestCheckAttribution(referrer);
                    break;
                }
                case PRODUCT_ATTRIBUTION: {
                    cyveRia.recordProductAttribution(null, null);
                    break;
                }
            }
        } catch (Exception e) {
            // Missing response fields are routed to onError with status 0.
            onError(0, e.getMessage(), cyveRia);
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia cyveRia) {
        // Listeners are skipped while a notification is already in progress.
        if (!cyveRia.isNotifyingListeners)
            cyveRia.notifyListenersError(statusCode, error);

        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        // All three callbacks are called whatever the reason was.
        cyveRia.onInitFinished(false, null, error);
        cyveRia.onCheckAttributionResponse(null, error);
        cyveRia.onProductAttributionResponse(null, error);
    }

    @Override
    public final boolean isCritical() {
        // Always true, for every reason.
        return true;
    }

    enum RequestType {
        INIT,
        ATTRIBUTION,
        PRODUCT_ATTRIBUTION
    }
}
