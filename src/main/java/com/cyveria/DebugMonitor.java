/*
 * Turns on debug mode for the process: start marks it running, then registers the device from a
 * background thread of the SDK's executor. The answer is handed back to the request on the main
 * thread, so its callbacks can touch the CyveRia instance there.
 */
package com.cyveria;

import android.content.Context;

/**
 * Debug mode (the app's com.cyveria.DebugMode meta-data): registers this device with the server
 * for debugging once per process.
 */
final class DebugMonitor {
	private static boolean running;

	static boolean isRunning() {
		return running;
	}

	static void start(final Context context) {
		// Set before the task is queued, so isRunning is true from this call on even if
		// registration fails.
		running = true;
		CyveRia.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final DebugRegisterRequest r = new DebugRegisterRequest(context);
				final ApiResponse resp = new RequestExecutor(context).executePost(r, 0);
				CyveRiaUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						CyveRia cyveRia = CyveRia.getInstance(context);
						// Only status 200 counts as success; anything else reaches onError with
						// the response message.
						if (resp.statusCode == 200) r.onSuccess(resp, cyveRia);
						else r.onError(resp.statusCode, resp.message, cyveRia);
					}
				});
			}
		});
	}
}
