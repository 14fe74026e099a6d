/*
 * Runs ApiRequest objects over HttpURLConnection: executeGet appends the body as a query string,
 * and executePost sends it as JSON with version and client-key headers. A 200 reply is parsed into
 * an ApiResponse with json. A 5xx reply is retried by recursion after a two-second sleep until
 * retryCount reaches 2, and other statuses or exceptions become an ApiResponse whose code
 * ErrorMessage can translate. Storage carries state between calls: executeGet saves the version
 * header once, executePost sends it back, and executePost fills in a missing user key from it.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestExecutor {

	Context context;
	CyveRiaUtils utils;
	Storage st;
	/**
	 * Endpoint of the POST in progress; set inside executePost and reset to null in its finally
	 * block.
	 */
	Constants.ApiEndpoints requestType;

	RequestExecutor(Context context){
		this.context = context;
		this.utils = CyveRiaUtils.getInstance(this.context);
		st = Storage.getInstance(this.context);
	}
	private static ApiResponse errorResponse(int statusCode){
		ApiResponse data = new ApiResponse(statusCode);
		data.data = null;
		return data;
	}

	/**
	 * Lines are joined without newlines; a body that is not valid JSON is only printed, leaving
	 * json unassigned while the status stays 200.
	 */
	private static ApiResponse parseResponse(int statusCode, InputStream inputStream){
		ApiResponse data = new ApiResponse(statusCode);
		data.data = null;
		if (inputStream != null) {
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder total = new StringBuilder();
			String line;
			try {
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				data.json = new JSONObject(total.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Keys are written as they are and values through encodeText, in key iterator order: {userkey:
	 * k, campaignid: 7} gives "?userkey=" + encoded k + "&campaignid=" + encoded 7. A null or
	 * empty object gives "", leaving the URL unchanged; an unreadable value returns null.
	 */
	private static String toQueryString(JSONObject params) {
		StringBuilder reqParams = new StringBuilder();
		if (params != null) {
			Iterator<String> it = params.keys();
			boolean isFirstItem = true;
			while (it.hasNext()) {
				if(isFirstItem){
					reqParams.append("?");
					isFirstItem = false;
				} else {
					reqParams.append("&");
				}
				String key = it.next();
				try {
					String value = params.getString(key);
					reqParams.append(key).append("=").append(CyveRiaUtils.encodeText(value));
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return reqParams.toString();
	}
	/**
	 * The null check is needed because the finally blocks also run when the connection was never
	 * opened.
	 */
	private static void disconnect(HttpURLConnection conn){
		if (conn != null)
			conn.disconnect();
	}
	final ApiResponse executeGet(ApiRequest req, int retryCount) {
		String finalUrl = req.getUrl() + toQueryString(req.body);
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(finalUrl).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			CyveRiaUtils.log("CyveRiaSDK", "Trying " + req.endpoint.name() + " request. Retry count is " + retryCount);
			// Only 200 counts as success, so a 204 or 404 goes to the final branch. Starting from
			// 0, three 503 replies in a row mean attempts at counts 0, 1 and 2, and the third
			// returns errorResponse(503).
			if ((conn.getResponseCode() < 500 || retryCount >= 2) && conn.getResponseCode() == 200) {
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request is successful. Retry count is " + retryCount);
				ApiResponse data = parseResponse(conn.getResponseCode(), conn.getInputStream());
				// The version header is captured only while Storage has none, so the first
				// successful GET fixes the value that later POSTs send.
				if (st.getVersionKey() == null){
					String versionKey = conn.getHeaderField("x-version-av1.1");
					st.putString("x_version_key", versionKey);
				}
				return data;
			} else if (conn.getResponseCode() >= 500 && retryCount < 2) {
				disconnect(conn);
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got failed. Retry count is " + retryCount);
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The nested call's result is returned unchanged; this frame's finally then
				// disconnects the already closed connection again.
				return executeGet(req, ++retryCount);
			} else {
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got failed. Retry count is " + retryCount + ". Aborting request.");
				return errorResponse(conn.getResponseCode());
			}
		} catch(SocketException | SocketTimeoutException e){
			CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
			return new ApiResponse(-101);
		}catch (UnknownHostException e){
			CyveRiaUtils.log("CyveRiaSDK", "Exception while executing " + req.endpoint.name() + " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(-100);
		} catch (Exception e) {
			CyveRiaUtils.log("CyveRiaSDK", "Exception while executing " + req.endpoint.name() + " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(0);
		} finally {
			disconnect(conn);
		}
	}

	final ApiResponse executePost(ApiRequest req, int retryCount) {
		// Attribution requests may go out without a user key. Any other request with a missing or
		// empty userkey takes it from Storage, or returns -102 ("SDK not initialized.") without
		// touching the network. The key is written into req.body, so retries reuse it.
		if ((!req.body.has("userkey") || TextUtils.isEmpty(req.body.optString("userkey"))) && !(req instanceof CheckAttributionRequest) && !(req instanceof ProductAttributionRequest)) {
			if (TextUtils.isEmpty(st.getUserKey())) {
				CyveRiaUtils.log("CyveRiaSDK", "User Key not available . Aborting " + req.endpoint.name() + " request.");
				return new ApiResponse(-102);
			} else {
				try {
					req.body.put("userkey", st.getUserKey());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		HttpURLConnection conn = null;
		try {
			this.requestType = req.endpoint;
			String finalUrl = req.getUrl();
			conn = (HttpURLConnection) new URL(finalUrl).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("x-version-av1.1", st.getVersionKey());
			conn.setRequestProperty("avsdk-clientkey", utils.getClientKey());
			conn.setRequestProperty("Content-Type","application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			// The body must be written and flushed before getResponseCode, which completes the
			// request and reads the status.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(req.body.toString());
			wr.flush();

			CyveRiaUtils.log("CyveRiaSDK", "Trying " + req.endpoint.name() + " request. Retry count is " + retryCount);
			if ((conn.getResponseCode() < 500 || retryCount >= 2) && conn.getResponseCode() == 200) {
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request is successful. Retry count is " + retryCount);
				return parseResponse(conn.getResponseCode(), conn.getInputStream());
			} if (conn.getResponseCode() >= 500 && retryCount < 2){
				disconnect(conn);
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got failed. Retry count is " + retryCount);
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return executePost(req, ++retryCount);
			} else {
				CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got failed. Retry count is " + retryCount + ". Aborting request.");
				return errorResponse(conn.getResponseCode());
			}
		} catch(SocketException | SocketTimeoutException e){
			CyveRiaUtils.log("CyveRiaSDK", req.endpoint.name() + " request got timed out. Retry count is " + retryCount + ". Aborting request.");
			return new ApiResponse(-101);
		} catch (UnknownHostException e) {
			CyveRiaUtils.log("CyveRiaSDK", "Exception while executing " + req.endpoint.name() + " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(-100);
		} catch (Exception e) {
			CyveRiaUtils.log("CyveRiaSDK", "Exception while executing " + req.endpoint.name() + " request. " + e.getMessage() + " Retry count is " + retryCount + ". Aborting request.");
			return errorResponse(0);
		} finally {
			disconnect(conn);
			// Each recursive frame also clears requestType, so after a retry it is already null
			// before the outer finally runs.
			this.requestType = null;
		}
	}
}
