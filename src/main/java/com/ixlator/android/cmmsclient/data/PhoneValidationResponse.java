/*
 * Wraps a phone validation reply: a request id plus a set of attributes handled by the inherited
 * attribute helpers. The JSON constructor reads the id and then the attribute member, and
 * toJsonObject, toJsonString and toString write them back in that order.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Proxy's response to a phone validation request, carrying a request id
 * and attributes.
 */
class PhoneValidationResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String requestId;

    PhoneValidationResponse(JSONObject json) throws JSONException {
        // "attributes" is the member name that the inherited read and write code and toString use
        // for the attribute map.
        super("attributes");
        this.requestId = getJsonStringValue(json, "requestId");
        readAttributes(json);
    }

    String getRequestId() {
        return requestId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestId", requestId);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"requestId\":\"").append(requestId).append("\"");
        attributesToJsonString(sb);
        sb.append("}");

        // Slashes are escaped as "\/" across the whole text, including the attribute part appended
        // above.
        return (sb.toString().replace("/", "\\/"));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PhoneValidationResponse");
        sb.append("{requestId='").append(requestId).append('\'');
        sb.append(", ").append(attributesKey).append("=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
