package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * The error of the last failed CMS call: the message and, when the server gave one, its failure
 * reason.
 */
public class BCmsError {

    private String message;
    private OperationFailureReasons failureReason;

    /**
     * failureReason is null here, so callers must check it before use.
     */
    public BCmsError(String message) {
        this(message, null);
    }

    public BCmsError(String message, OperationFailureReasons failureReason) {
        this.message = message;
        this.failureReason = failureReason;
    }

    public String getMessage() {
        return message;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    @Override
    public String toString() {
        return "BCmsError{message='" + message + "', failureReason=" + failureReason + '}';
    }
}
