/*
 * Reads a username, password and domain from a JSONObject and exposes them only through getters.
 * The username comes from the key "user", not "username".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCredentialsResponse extends BaseJsonObject {

    private final String username;
    private final String password;
    private final String domain;

    UserCredentialsResponse(final JSONObject jsonObject) throws JSONException {
        username = getJsonStringValue(jsonObject, "user");
        password = getJsonStringValue(jsonObject, "password");
        domain = getJsonStringValue(jsonObject, "domain");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
