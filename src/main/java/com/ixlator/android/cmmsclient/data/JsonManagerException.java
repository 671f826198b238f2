/*
 * Represents a failure of the client's JSON and HTTP calls as a numeric error code plus a readable
 * description. Each constructor fills the code from one source: a fixed default, a SpecialType
 * constant, an HTTP status, or an HTTP status with a parsed response body. Statuses 500, 401 and
 * 404 map straight to codes 2, 5 and 13. Any other status falls back to an "errorCode" field in
 * the body, and 9999 is used when none can be read. getMessage returns the plain message for
 * non-HTTP failures, and a summary of status, body, code and description for HTTP ones.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.SpecialType;
import com.ixlator.android.cmmsclient.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class JsonManagerException extends Exception {
	/**
	 * Fallback code used whenever no specific code can be found; getDescriptionByCode turns it
	 * into "Unknown Error ID".
	 */
	public static final int DEFAULT_ERROR_CODE = 9999;
	private static final String TAG = "JsonManagerException";

	/**
	 * -1 marks an exception not built from an HTTP status; getMessage uses this value to choose
	 * its output format.
	 */
	protected final int httpStatusCode;
	protected final int errorCode;
	protected final String description;
	/**
	 * Not final because only the (int, JSONObject, String) constructor sets it; elsewhere it stays
	 * null, so getErrorCodeFromBody returns -1.
	 */
	protected JSONObject body;

	public JsonManagerException(String message) {
		super(message);
		this.httpStatusCode = -1;
		this.errorCode = DEFAULT_ERROR_CODE;
		this.description = getDescriptionByCode(errorCode);
		Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
	}

	public JsonManagerException(String message, Throwable cause) {
		super(message, cause);
		this.httpStatusCode = -1;
		this.errorCode = DEFAULT_ERROR_CODE;
		this.description = getDescriptionByCode(errorCode);
		Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
	}

	/**
	 * Codes 0, 29 and 31 carry their own text because getDescriptionByCode has no entry for them
	 * and would give "Unknown Error ID". SpecialType constants not listed here get 9999.
	 */
	public JsonManagerException(String message, SpecialType key) {
		super(message);
		this.httpStatusCode = -1;
		switch (key) {
		case INITALIZE_ERROR:
			this.errorCode = 0;
			this.description = "CMSSManager initialization was not completed";
			break;
		case CONNECTION_TIMEOUT:
			this.errorCode = 29;
			this.description = "Communication Timeout";
			break;
		case AUTHENTICATE_ERROR:
			this.errorCode = 5;
			this.description = getDescriptionByCode(errorCode);
			break;
		case NOT_CONNECTED:
			this.errorCode = 31;
			this.description = "Not connected to internet";
			break;
		default:
			this.errorCode = DEFAULT_ERROR_CODE;
			this.description = getDescriptionByCode(errorCode);
			break;
		}
		Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
	}

	/**
	 * body is still null here, so only 500, 401 and 404 get specific codes. For example, 400 gives
	 * -1 from the body lookup, then 9999 and "Unknown Error ID".
	 */
	public JsonManagerException(String message, int statusCode) {
		super(message);
		this.httpStatusCode = statusCode;
		this.errorCode = getErrorCodeFromHttpStatusCode(statusCode);
		this.description = getDescriptionByCode(errorCode);
		Log.d(TAG, "errorCode: " + errorCode + ", description: " + description
				+ ", httpStatusCode: " + httpStatusCode);
	}

	/**
	 * No message is passed to super, so super.getMessage() is null if statusCode is -1. body must
	 * be assigned before errorCode because the default branch reads it.
	 */
	public JsonManagerException(int statusCode, JSONObject body,
			String description) {
		this.httpStatusCode = statusCode;
		this.body = body;
		this.errorCode = getErrorCodeFromHttpStatusCode(statusCode);
		this.description = description;
		Log.d(TAG, "errorCode: " + errorCode + ", description: " + description
				+ ", httpStatusCode: " + httpStatusCode);
	}

	/**
	 * A known status overrides any code in the body. For example, 401 gives 5 even if the body
	 * says {"errorCode":6}, while 400 with that body gives 6.
	 */
	private int getErrorCodeFromHttpStatusCode(int statusCode) {
		int errorCode = 0;

		switch (statusCode) {
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			errorCode = 2; // 2. Some unknown error occurred on the server
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			errorCode = 5; // 5. Request should be authenticated
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			errorCode = 13; // 13. Target user was not located
			break;
		default:
			errorCode = getErrorCodeFromBody(); // try to get error code from
												// body
			Log.d(TAG, "getErrorCodeFromBody: " + errorCode);
			break;
		}

		// -1 is the "not found" result from getErrorCodeFromBody; a body that literally contains
		// -1 also becomes 9999.
		if (errorCode == -1) {
			errorCode = DEFAULT_ERROR_CODE;
		}

		return errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * A null body, a missing key or a non-integer value all throw and are caught, so the result is
	 * -1.
	 */
	public int getErrorCodeFromBody() {
		int error = -1;

		try {
			JSONObject body = this.getBody();
			error = body.getInt("errorCode");

		} catch (Exception e) {
			Log.d(TAG, "exception on errorcode: " + e.getMessage());
		}

		return error;
	}

	public JSONObject getBody() {
		return body;
	}

	@Override
	public String getMessage() {
		// For example, status 500 with no body yields JsonManagerException{httpStatusCode=500,
		// errorCode='2', description='Some unknown error occurred on the server'}.
		if (this.httpStatusCode == -1) {
			return super.getMessage();
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("JsonManagerException");
		sb.append("{httpStatusCode=").append(httpStatusCode);
		if (body != null) {
			sb.append(", body='").append(body).append('\'');
		}
		sb.append(", errorCode='").append(errorCode).append('\'');
		sb.append(", description='").append(description).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Only codes 2 to 15 have their own text; 9999, 0, 1 and every other value give "Unknown Error
	 * ID".
	 */
	private String getDescriptionByCode(int code) {
		String description;

		switch (code) {
		case 2:
			description = "Some unknown error occurred on the server";
			break;
		case 3:
			description = "Request was denied due to restrictions on the server";
			break;
		case 4:
			description = "During additional entity addon system discovered that the identity is in use by other user";
			break;
		case 5:
			description = "Request should be authenticated";
			break;
		case 6:
			description = "Validation code provided by the user is incorrect";
			break;
		case 7:
			description = "Request ID is invalid, phone number should be validated again";
			break;
		case 8:
			description = "Failed validating mobile number";
			break;
		case 9:
			description = "Validation code has expired";
			break;
		case 10:
			description = "Non mobile number is being used";
			break;
		case 11:
			description = "Validation is ok but was issued for a different user";
			break;
		case 12:
			description = "Login is being performed from an unassigned device";
			break;
		case 13:
			description = "Target user was not located";
			break;
		case 14:
			description = "Target social network is not connected to user or the credentials were changed";
			break;
		case 15:
			description = "User is not active due to expiration reason";
			break;
		case DEFAULT_ERROR_CODE:
			description = "Unknown Error ID";
			break;
		default:
			description = "Unknown Error ID";
			break;
		}
		return description;
	}

	/**
	 * For the (int, JSONObject, String) constructor this is the caller's text, which may differ
	 * from what getDescriptionByCode gives for errorCode.
	 */
	public String getDescription() {
		return description;
	}
}
