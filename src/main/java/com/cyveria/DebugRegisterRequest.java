/*
 * Registers the stored user key and device id for debug mode and, when the server answers success
 * true, logs and shows a short toast; errors and other replies produce no feedback.
 */
package com.cyveria;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

final class DebugRegisterRequest extends ApiRequest{


	DebugRegisterRequest(Context context) {
		super(context, Constants.ApiEndpoints.DebugRegister);
		this.body = buildParams();
	}



	private JSONObject buildParams() {
		JSONObject body = new JSONObject();
		try {
			String userKey = prefs.getUserKey();
			body.put("userkey", userKey);
			body.put("deviceId", getDeviceId());

		} catch (Exception e) {

		}
		return body;
	}

	@Override
	public final void onError(int error, String message, CyveRia cyveRia) {
	}

	@Override
	public final void onSuccess(ApiResponse data, CyveRia cyveRia) {
		JSONObject response = data.json;
		// The null check guards the whole try statement; a missing success key throws and is
		// ignored.
		if (response != null)
		try {
			if (response.getBoolean("success")) {
				Log.i("CyveRiaSDK", "Your device started in debug mode.");
					Toast.makeText(context, "Your device started in debug mode.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {

		}
	}
}
