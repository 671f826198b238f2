package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Why a distribution server operation failed; the server sends the constant name as "fr".
 * NONE (code 200) is success, AUTHORIZATION_REQUIRED asks the client to sign again with the
 * authorization token sent along. The codes are the ones the login screens map
 * (UPCLoginActivity.LoginCMSResult, GVTLoginActivity.LoginCMSResult).
 */
public enum OperationFailureReasons {

    /**
     * The constant names are the wire values. The reply classes read "fr" with valueOf and write
     * it with name(), so renaming a constant breaks parsing of any reply that still carries the
     * old name.
     */
    NONE("OK", 200),
    AUTHORIZATION_REQUIRED("Authorization required", 401),
    AUTHENTICATION_FAILED("Wrong user name or password", 400),
    USER_DOES_NOT_EXIST("User does not exist", 404),
    USER_IS_LOCKED("User is locked", 423),
    DEVICE_LOCKED("Device is locked", 15),
    SERVICE_LOCKED("Service is locked", 14),
    SERVICE_IS_DISABLED("Service is disabled", 29),
    PASSWORD_CHANGED_NEED_ACTIVATE("Password changed, activation needed", 427),
    FAIL_TO_VALIDATE("Failed to validate user", 41),
    ERROR_ON_PORTAL_GVT("Error on portal", 42);

    private final String message;
    private final int code;

    private OperationFailureReasons(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
