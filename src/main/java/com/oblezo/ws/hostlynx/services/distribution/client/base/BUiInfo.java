package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the client asks of the user interface content: language and content pages.
 */
public class BUiInfo extends BaseJsonObject implements Jsonable, Serializable {

    protected String l;
    protected List<ContentPageDescription> cp;

    /**
     * This object is only sent: there is no JSON constructor, so it is filled through setters and
     * written with toJsonObject.
     */
    public BUiInfo() {
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<ContentPageDescription> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageDescription> cp) {
        this.cp = cp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A null list leaves "cp" out, while an empty list sends an empty array. Pages keep their
        // list order.
        JSONObject json = new JSONObject();
        if (l != null) {
            json.put("l", l);
        }
        if (cp != null) {
            JSONArray array = new JSONArray();
            for (ContentPageDescription item : cp) {
                array.put(item.toJsonObject());
            }
            json.put("cp", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BUiInfo{" + "l=" + l + ", " + "cp=" + cp + '}';
    }
}
