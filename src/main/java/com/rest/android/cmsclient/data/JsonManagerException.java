package com.rest.android.cmsclient.data;

import com.ixlator.android.cmmsclient.http.SpecialType;

/**
 * The CMS client's HTTP failure: the CMMS client's JsonManagerException (same codes and
 * descriptions), built also from an ErrorResponse.
 */
public class JsonManagerException extends com.ixlator.android.cmmsclient.data.JsonManagerException {

    public JsonManagerException(String message) {
        super(message);
    }

    public JsonManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonManagerException(String message, SpecialType key) {
        super(message, key);
    }

    public JsonManagerException(String message, int statusCode) {
        super(message, statusCode);
    }

    /**
     * errorResponse must not be null, because both of its getters are called here.
     */
    public JsonManagerException(int statusCode, ErrorResponse errorResponse) {
        // The body is passed whole, so an "errorCode" field in it stays available to the
        // superclass.
        super(statusCode, errorResponse.getBody(), errorResponse.getDescription());
    }
}
