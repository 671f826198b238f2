package com.ixlator.android.cmmsclient.api;

/**
 * Result of a language resource download: whether it succeeded, why not, and the language code
 * and version the server sent in its response headers.
 */
public class ClientLanguageResourceResultWrapper {

    /**
     * Starts false and the rest null, so an unset wrapper reads as a failure with no reason.
     */
    private boolean operationResult;
    private LanguageResourceFailureReason failureReason;
    /**
     * These are plain holders: nothing ties the reason to a false result, and each field is set by
     * the caller.
     */
    private String languageCode;
    private String languageVerion;

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }
}
