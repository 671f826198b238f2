/*
 * Carries a status-update body, a target and an optional target social id, built by the caller or
 * read from a JSONObject. It writes them as a JSONObject or as JSON text. targetSocialId is left
 * out of both outputs when it is null. In the text form, each value passes through escape, and
 * slashes are then rewritten over the whole string.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class SocialStatusUpdateRequest extends BaseJsonObject implements Jsonable  {
    private final String body;
    private final String target;
    private final String targetSocialId;

    SocialStatusUpdateRequest(final String body, final String target, final String targetSocialId) {
        this.body = body;
        this.target = target;
        this.targetSocialId = targetSocialId;
    }

    SocialStatusUpdateRequest(final JSONObject jsonObject) throws JSONException {
        body = getJsonStringValue(jsonObject, "body");
        target = getJsonStringValue(jsonObject, "target");
        targetSocialId = getJsonStringValue(jsonObject, "targetSocialId");
    }

    String getBody() {
        return body;
    }

    String getTarget() {
        return target;
    }

    public String getTargetSocialId() {
        return targetSocialId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("body", body);
        jsonObject.put("target", target);

        // The explicit null check keeps the key absent instead of emitting an empty or null value.
        if (targetSocialId != null)
            jsonObject.put("targetSocialId", targetSocialId);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Quotes and backslashes in the values are escaped here. Slashes are rewritten below.
        sb.append("\"body\":\"").append(escape(body)).append("\",");
        sb.append("\"target\":\"").append(escape(target)).append("\"");

        // The comma is written only together with this optional member, so no trailing comma is
        // left when the id is absent.
        if (targetSocialId != null)
            sb.append(",\"targetSocialId\":\"").append(escape(targetSocialId)).append("\"");

        sb.append("}");

        return sb.toString().replace("/", "\\/");
    }

    /**
     * Backslashes are doubled before quotes are escaped, because the reverse order would double
     * the backslash just added in front of a quote. For example, a"b\c becomes a"b\\c and then
     * a\"b\\c. A null value returns null, which StringBuilder appends as the text null.
     */
    private static String escape(final String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialStatusUpdateRequest");
        sb.append("{body='").append(body).append('\'');
        sb.append(", target='").append(target).append('\'');
        sb.append(", targetSocialId='").append(targetSocialId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
