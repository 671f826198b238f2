/*
 * Holds one user's id, primary phone number and current ranking, all read from a JSONObject
 * through the base class helpers and fixed after construction. It writes the same three fields
 * back as a JSONObject or as JSON text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class SingleUserRanking extends BaseJsonObject implements Jsonable {

    private final long userId;
    private final String primaryPhoneNumber;
    private final int currentRanking;

    SingleUserRanking(final JSONObject jsonObject) throws JSONException {
        // How an absent key is treated, for these long and int reads, is decided by the base
        // helpers.
        userId = getJsonLongValue(jsonObject, "userId");
        primaryPhoneNumber = getJsonStringValue(jsonObject, "primaryPhoneNumber");
        currentRanking = getJsonIntValue(jsonObject, "currentRanking");
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // userId and currentRanking go in as JSON numbers. A null phone number removes its key
        // under JSONObject.put.
        jsonObject.put("userId", userId);
        jsonObject.put("primaryPhoneNumber", primaryPhoneNumber);
        jsonObject.put("currentRanking", currentRanking);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Only the phone number is quoted, and its content is not escaped. The two numbers are
        // written bare, for example "userId":42,...,"currentRanking":3.
        sb.append("\"userId\":").append(userId).append(",");
        sb.append("\"primaryPhoneNumber\":\"").append(primaryPhoneNumber).append("\",");
        sb.append("\"currentRanking\":").append(currentRanking);

        sb.append("}");

        // Each '/' becomes the equivalent JSON escape '\/'.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SingleUserRanking");
        sb.append("{userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", currentRanking=").append(currentRanking);
        sb.append('}');
        return sb.toString();
    }
}
