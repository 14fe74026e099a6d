package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class SaveConversionEventRequest extends ApiRequest
{
	SaveConversionEventRequest(Context context, JSONObject conversionObj)
	{
		super(context, Constants.ApiEndpoints.SaveConversionEvent, conversionObj);
	}

	@Override
	public final void onError(int errorCode, String errorMessage, CyveRia cyveRia)
	{
        // A first attempt failing with 400 or 103 is not saved for a retry; other codes save it.
        // The listener is notified either way.
        if (localId == null)
        {
            if (!(errorCode > 0 && (errorCode == 400 || errorCode == 103)))
                cyveRia.saveFailedRequest(endpoint, body);
        }
		cyveRia.onConversionEventResponse(false, null, errorMessage != null ? errorMessage : ErrorMessage.getMessage(errorCode));
	}

	@Override
	public final void onSuccess(ApiResponse response, CyveRia cyveRia)
	{
        if (localId != null)
        {
            CyveRiaUtils.removeFailedRequest(prefs, localId);
            cyveRia.retryFailedRequests();
        }

        boolean success = false;
        String message = null;
        String serverMessage = null;
        try
        {
            success = response.json.getBoolean("success");
            serverMessage = response.json.optString("Message");
            // Check if the event has a reward associated with it by looking for rewards data in the API response
            JSONArray userData = response.json.getJSONArray("conversions");
            boolean hasReward = false;
            for (int index=0; index < userData.length(); index++)
            {
                JSONObject record = userData.getJSONObject(index);
                // JSONObject.NULL.equals(null) is true, so these checks skip JSON nulls. Any
                // friend or user entry with a rewarddtlid counts as a reward.
                if ((record.has("friend") && !record.get("friend").equals(null) && !record.getJSONObject("friend").get("rewarddtlid").equals(null))
                        || (record.has("user") && !record.get("user").equals(null) && !record.getJSONObject("user").get("rewarddtlid").equals(null)))
                {
                    hasReward = true;
                    break;
                }
            }

            // Give a reward message for the SignUp event.
            if (body.has("eventName") && body.getString("eventName").equalsIgnoreCase("SignUp"))
            {
                message = hasReward ? "Hurray..! You will receive the reward shortly." : "Sorry..! Reward is only for first time app users, but you can still earn by referring your friends.";
                cyveRia.onConversionEventResponse(hasReward, message, !TextUtils.isEmpty(serverMessage) && !serverMessage.equalsIgnoreCase("Success") ? serverMessage : null);
                return;
            }
        }
        catch (Exception ex) {}
        // This also runs after a parse exception, but not after the SignUp result. After a parse
        // exception success stays false unless it was already read.
        message = success? "Conversion event successful." : "Conversion event failed.";
        cyveRia.onConversionEventResponse(success, message, !TextUtils.isEmpty(serverMessage) && !serverMessage.equalsIgnoreCase("Success") ? serverMessage : null);
	}
}
