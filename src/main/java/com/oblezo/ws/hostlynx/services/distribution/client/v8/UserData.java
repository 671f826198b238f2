/*
 * Holds two strings, e and m, read and set through the email-address and mobile-number accessors.
 * It converts them to and from JSON under the same keys "e" and "m", so toJsonObject output can be
 * read back by the JSON constructor.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends BaseJsonObject implements Jsonable, Serializable {

    private String e;
    private String m;

    public UserData(JSONObject json) {
        setEmailAddress(getJsonStringValue(json,"e"));
        setMobileNumber(getJsonStringValue(json,"m"));
    }

    public UserData() {

    }

    public String getEmailAddress() {
        return e;
    }

    public void setEmailAddress(String email) {
        this.e = email;
    }

    public void setMobileNumber(String number) {
        this.m = number;
    }

    public String getMobileNumber() {
        return this.m;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UserData");
        sb.append("{");
        sb.append("e=").append(e);
        sb.append(", m=").append(m);
        sb.append('}');
        return sb.toString();
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("e", e);
        json.put("m", m);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Values go between quotes without escaping, so a null field becomes the quoted text
        // "null".
        sb.append("\"e\":\"").append(e).append("\",");
        sb.append("\"m\":\"").append(m).append("\"");
        sb.append("}");
        String data = sb.toString();
        // Each "/" becomes "\/", as in UpdateUserResultWrapper.toJsonString.
        return data.replace("/","\\/");
    }

}
