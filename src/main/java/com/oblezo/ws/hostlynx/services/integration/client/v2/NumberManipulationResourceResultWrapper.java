package com.oblezo.ws.hostlynx.services.integration.client.v2;

/**
 * Result of a number manipulation resource download: whether it succeeded, why not, and the version
 * the server sent in its response header.
 */
public class NumberManipulationResourceResultWrapper {

    private boolean operationResult;
    /**
     * This reuses the language resource failure reasons.
     */
    private LanguageResourceFailureReason failureReason;
    /**
     * languageCode has no setter, so it stays null; only the version is ever filled.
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

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }
}
