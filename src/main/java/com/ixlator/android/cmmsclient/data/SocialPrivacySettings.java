/*
 * Holds a visibility value and a permission requirement as two strings. They are supplied directly
 * by the caller or read from a JSONObject, and are written back as a JSONObject or as JSON text
 * with slashes escaped.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class SocialPrivacySettings extends BaseJsonObject implements Jsonable {
    private final String visibility;
    private final String permissionRequirement;

    /**
     * Values are stored as given. A null value is accepted and later drops its key from
     * toJsonObject, because JSONObject.put removes a key whose value is null.
     */
    SocialPrivacySettings(final String visibility, final String permissionRequirement) {
        this.visibility = visibility;
        this.permissionRequirement = permissionRequirement;
    }

    SocialPrivacySettings(final JSONObject jsonObject) throws JSONException {
        visibility = getJsonStringValue(jsonObject, "visibility");
        permissionRequirement = getJsonStringValue(jsonObject, "permissionRequirement");
    }

    public String getVisibility() {
        return visibility;
    }

    public String getPermissionRequirement() {
        return permissionRequirement;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("visibility", visibility);
        jsonObject.put("permissionRequirement", permissionRequirement);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Both values are quoted without escaping, so a null value is written as the quoted text
        // null.
        sb.append("\"visibility\":\"").append(visibility).append("\",");
        sb.append("\"permissionRequirement\":\"").append(permissionRequirement).append("\"");
        sb.append("}");

        // Each '/' becomes '\/'.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialPrivacySettings");
        sb.append("{visibility=").append(visibility);
        sb.append(", permissionRequirement='").append(permissionRequirement).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
