/*
 * Pairs each language-resource failure case with a message and an HTTP status code from
 * HttpURLConnection, and maps a status code back to its case.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.net.HttpURLConnection;

public enum LanguageResourceFailureReason {
	
	NONE("OK", HttpURLConnection.HTTP_OK),
	NOT_MODIFIED("not modified", HttpURLConnection.HTTP_NOT_MODIFIED),
    RECONDITION_FAILED("recondition failed", HttpURLConnection.HTTP_PRECON_FAILED),
    NOT_FOUND("not found", HttpURLConnection.HTTP_NOT_FOUND),
    INTERNAL_SERVER_ERROR("Internal server error", HttpURLConnection.HTTP_INTERNAL_ERROR);

    private final String message;
    private final int code;

    private LanguageResourceFailureReason(final String message, final int code) {
        this.message = message;
        this.code = code;
    }
    
    public String getMessage() {
		return message;
	}
    
    public int getCode() {
		return code;
	}
    
    public static LanguageResourceFailureReason findValue(int status) {
        for (LanguageResourceFailureReason eft : LanguageResourceFailureReason.values()) {
            if (eft.getCode() == status) {
                return eft;
            }
        }
        // All five codes differ, so at most one case can match, and any other status falls back
        // here. For example, 304 gives NOT_MODIFIED, but 401 gives INTERNAL_SERVER_ERROR.
        return INTERNAL_SERVER_ERROR;
    }

}
