/*
 * Holds the result of a user update: two token strings, an outcome flag and a failure reason. It
 * is read from JSON with the short keys at, st, or and fr. toJsonObject and toJsonString write
 * long key names instead, so the class's own output is not the format its JSON constructor reads.
 * Both writers produce the same four keys. The flag is a JSON boolean in toJsonObject and quoted
 * text in toJsonString.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private String authorizationToken;
    private String serverToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public UpdateUserResultWrapper(JSONObject json) {
        setAuthorizationToken(getJsonStringValue(json,"at"));
        setServerToken(getJsonStringValue(json, "st"));
        setOperationResult(getJsonBooleanValue(json, "or"));
        String tmp = getJsonStringValue(json, "fr");
        // Enum.valueOf needs the exact constant name. A null string or an unknown name makes it
        // throw, so the constructor fails rather than leaving failureReason null.
        setFailureReason(OperationFailureReasons.valueOf(tmp));
    }

    /**
     * Leaves the tokens and the failure reason null and operationResult false until the setters
     * run.
     */
    public UpdateUserResultWrapper() {
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return this.serverToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("UpdateUserResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", authorizationToken=").append(authorizationToken);
        sb.append(", serverToken=").append(serverToken);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("operationResult", operationResult);
        json.put("authorizationToken", authorizationToken);
        json.put("serverToken", serverToken);
        json.put("failureReason", failureReason);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        String data = sb.toString();
        // Every "/" in the text is written as "\/", an escape that JSON reads as the same
        // character. For example, a token "a/b" comes out as "a\/b".
        return data.replace("/","\\/");
    }
}
