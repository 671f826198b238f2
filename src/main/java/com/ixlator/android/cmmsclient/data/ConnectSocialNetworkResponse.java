/*
 * Holds the three string fields of a social-network connect reply, targetUrl, doneUrl and
 * socialType. They are read once from JSON and written back either as a JSONObject or as a
 * hand-built JSON string.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectSocialNetworkResponse extends BaseJsonObject
    implements Jsonable {
    
    private final String targetUrl;
    private final String doneUrl;
    private final String socialType;

  ConnectSocialNetworkResponse(JSONObject json) throws JSONException {
      targetUrl = getJsonStringValue(json, "targetUrl");
      doneUrl = getJsonStringValue(json, "doneUrl");
      // socialType is trimmed, so " web " is kept as "web"; the two URLs are kept exactly as read.
      socialType = getJsonStringValue(json, "socialType").trim();
  }

    String getTargetUrl() {
        return targetUrl;
    }

    String getDoneUrl() {
        return doneUrl;
    }

    String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("targetUrl", targetUrl);
        json.put("doneUrl", doneUrl);
        json.put("socialType", socialType);
        return json;
    }

    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"targetUrl\": \"").append(targetUrl).append("\",");
        sb.append("\"doneUrl\": \"").append(doneUrl).append("\",");
        sb.append("\"socialType\": \"").append(socialType).append("\"");
        sb.append("}");
        // Every forward slash in the built text is escaped, so a doneUrl of a/b appears as a\/b in
        // the output.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The printed label is SocialNetworkLandingPage, not the class name.
        sb.append("SocialNetworkLandingPage");
        sb.append("{targetUrl='").append(targetUrl).append('\'');
        sb.append(", doneUrl='").append(doneUrl).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
