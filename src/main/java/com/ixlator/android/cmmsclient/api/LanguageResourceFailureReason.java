/*
 * Failure reasons for language resource requests, each pairing a message with an HTTP status code.
 */
package com.ixlator.android.cmmsclient.api;

public enum LanguageResourceFailureReason {
    NONE("OK", 200),
    NOT_MODIFIED("not modified", 304),
    RECONDITION_FAILED("recondition failed", 412),
    NOT_FOUND("not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error", 500);

    private final String message;
    private final int code;

    LanguageResourceFailureReason(String message, int status) {
        this.message = message;
        this.code = status;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants in declaration order and returns the first with that code; any unlisted
     * code, e.g. 401, falls back to INTERNAL_SERVER_ERROR.
     */
    public static LanguageResourceFailureReason findValue(int errorCode) {
        for (LanguageResourceFailureReason value : values())
            if (value.getCode() == errorCode)
                return value;

        return INTERNAL_SERVER_ERROR;
    }

}
