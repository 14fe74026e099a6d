/*
 * Maps a status code, or a code such as -100, -101 or -102 set locally by RequestExecutor, to a
 * user-facing message.
 */
package com.cyveria;

final class ErrorMessage {

	static String getMessage(int statusCode) {

		String message = "Some unknown error occurred.";
		// No case in the switch is 500 or above, so for example 503 keeps "Service Unavailable"; 0
		// and unlisted codes keep the unknown-error text.
		if (statusCode >= 500) {
			message = "Service Unavailable";
		}
		switch (statusCode) {
			case 400:
				message = "Bad Request.";
				break;
			case 401:
				message = "Unauthorized Request.";
				break;
			case 403:
				message = "Forbidden Request.";
				break;
			case 404:
				message = "Request Not Found.";
				break;
			case -100:
				message = "Internet connection not available.";
				break;
			case -101:
				message = "Http Connection timed out.";
				break;
			case -102:
				message = "SDK not initialized.";
				break;
			case 103:
				message = "SDK is disabled";
				break;
			default:
				break;
		}
		return message;
	}
}
