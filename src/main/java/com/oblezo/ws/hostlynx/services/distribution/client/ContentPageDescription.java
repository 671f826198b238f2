package com.oblezo.ws.hostlynx.services.distribution.client;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page the client asks for: its type and the version it already holds (-1 for none).
 */
public class ContentPageDescription extends BaseJsonObject implements Jsonable, Serializable {

    protected DistributionEnums.ContentPageType type;
    protected long version;

    /**
     * Version starts at 0, not the -1 that means no page held; set it before sending.
     */
    public ContentPageDescription() {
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

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null type is left out rather than sent.
        if (type != null) {
            json.put("t", type.name());
        }
        // Always sent, so an unset version goes out as 0.
        json.put("v", version);
        return json;
    }

    @Override
    public String toString() {
        return "ContentPageDescription{" + "type=" + type + ", " + "version=" + version + '}';
    }
}
