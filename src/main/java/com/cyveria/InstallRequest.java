package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

class InstallRequest extends ApiRequest {
    RequestType reason;
    String referrer;

    InstallRequest(Context context, RequestType reason, String referrer) {
        super(context, Constants.ApiEndpoints.RI);
        this.reason = reason;
        this.referrer = referrer;
    }

    @Override
    public final String getUrl() {
        // Replaces the endpoint URL with a fixed host, the attribution path and the app key.
        return "https://ri.referral-sdk.example/RI.svc/v2" + CheckAttributionRequest.urlPath + "/" + utils.getAppKey();
    }

    @Override
    public final void onSuccess(ApiResponse response, CyveRia avHelper) {
        try {
            boolean success = response.json.getBoolean("success");
            // Persists the disable flag with its time, or 0 when not disabled. Only the callback
            // for this request's reason is told.
            if (!success) {
                boolean isSdkDisable = response.json.getBoolean("disablesdk");
                prefs.putBoolean("is_sdk_disabled", isSdkDisable);
                prefs.setLong("sdk_disable_date", isSdkDisable ? System.currentTimeMillis() : 0L);

                final String error = "You have no active campaigns at this moment.";
                avHelper.notifyListenersError(0, error);
                if (reason.equals(RequestType.INIT))
                    avHelper.onInitFinished(false, null, error);
                else if (reason.equals(RequestType.ATTRIBUTION))
                    avHelper.onCheckAttributionResponse(null, error);
                else
                    avHelper.onProductAttributionResponse(null, error);

                return;
            }

            // A successful response lifts any earlier disable.
            if (prefs.isSdkDisabled()) {
                prefs.putBoolean("is_sdk_disabled", false);
                prefs.setLong("sdk_disable_date", 0L);
            }

            switch (reason) {
                case INIT: {
                    String userKey = prefs.getUserKey();

                    // With no user key yet, a session request runs first, and init does not finish
                    // here.
                    if (userKey == null) {
                        avHelper.sendSessionRequest();
                        return;
                    }

                    avHelper.onInitFinished(true, avHelper.buildReferrerDetails(), null);

                    // When campaigns are not ready, they are fetched and stats are not sent from
                    // here.
                    if (!prefs.isCampaignReady()) {
                        avHelper.fetchCampaigns();
                        return;
                    }
                    avHelper.sendUserStats();
                    avHelper.sendAppStats();
                    break;
                }
                case ATTRIBUTION: {
                    avHelper.requestCheckAttribution(referrer);
                    break;
                }
                case PRODUCT_ATTRIBUTION: {
                    avHelper.recordProductAttribution(null, null);
                    break;
                }
            }
        } catch (Exception e) {
            // Missing response fields are routed to onError with status 0.
            onError(0, e.getMessage(), avHelper);
        }
    }

    @Override
    public final void onError(int statusCode, String error, CyveRia avHelper) {
        // The guard skips listener notification while listeners are already being notified.
        if (!avHelper.isNotifyingListeners)
            avHelper.notifyListenersError(statusCode, error);

        if (error == null)
            error = ErrorMessage.getMessage(statusCode);

        // All three callbacks are told on failure, whatever the reason.
        avHelper.onInitFinished(false, null, error);
        avHelper.onCheckAttributionResponse(null, error);
        avHelper.onProductAttributionResponse(null, error);
    }

    @Override
    public final boolean isCritical() {
        return true;
    }

    enum RequestType {
        INIT,
        ATTRIBUTION,
        PRODUCT_ATTRIBUTION
    }
}
