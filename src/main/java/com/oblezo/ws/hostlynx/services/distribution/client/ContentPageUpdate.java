package com.oblezo.ws.hostlynx.services.distribution.client;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page sent by the server: its type, version and content (Base64 of UTF-8 text).
 */
public class ContentPageUpdate extends BaseJsonObject implements Jsonable, Serializable {

    protected DistributionEnums.ContentPageType type;
    protected long version;
    protected String content;

    public ContentPageUpdate(JSONObject json) throws JSONException {
        String typeValue = getJsonStringValue(json, "t");
        // A null or empty "t" leaves type null; any other name not in ContentPageType makes
        // valueOf throw IllegalArgumentException, not JSONException.
        if (typeValue != null && !typeValue.equals("")) {
            this.type = DistributionEnums.ContentPageType.valueOf(typeValue);
        }
        this.version = getJsonLongValue(json, "v");
        // Kept as the Base64 text received; decode it, then read the bytes as UTF-8.
        this.content = getJsonStringValue(json, "c");
    }

    public DistributionEnums.ContentPageType getType() {
        return type;
    }

    public void setType(DistributionEnums.ContentPageType type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Null type and content are left out; version is always written.
        if (type != null) {
            json.put("t", type.name());
        }
        json.put("v", version);
        if (content != null) {
            json.put("c", content);
        }
        return json;
    }

    @Override
    public String toString() {
        return "ContentPageUpdate{" + "type=" + type + ", " + "version=" + version + ", " + "content=" + content + '}';
    }
}
