package com.rest.android.cmsclient.data;

import org.json.JSONObject;

/**
 * The JSON body of an HTTP error reply (status 400 and up), with its "errorCode" and
 * "description" when the server sent them.
 */
public class ErrorResponse {

    private JSONObject body;
    private String description;

    public ErrorResponse(JSONObject body) {
        this.body = body;
        // A null body leaves description null, so neither getter fails on an empty reply.
        if (body != null) {
            // The fallback is null, so a body without "description" gives null rather than an
            // empty string.
            this.description = body.optString("description", null);
        }
    }

    public JSONObject getBody() {
        return body;
    }

    public String getDescription() {
        return description;
    }
}
