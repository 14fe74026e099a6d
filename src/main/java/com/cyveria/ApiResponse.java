/*
 * Holds what one request brought back; only statusCode is set at construction, and the other
 * fields stay null until filled.
 */
package com.cyveria;

import org.json.JSONObject;

/**
 * The outcome of one request: the HTTP status (or a local error code) and the parsed body.
 */
final class ApiResponse {
	int statusCode;
	JSONObject json;
	Object data;
	String message;

	ApiResponse(int statusCode) {
		this.statusCode = statusCode;
	}
}
