package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content pages the server sends with the combined login.
 */
public class BUiInfoUpdate extends BaseJsonObject implements Jsonable, Serializable {

    protected List<ContentPageUpdate> cp;

    /**
     * When no "cp" array is read, the list stays null, so callers can tell an absent list from an
     * empty array, which gives an empty list. getJSONObject throws JSONException for an element
     * that is not an object.
     */
    public BUiInfoUpdate(JSONObject json) throws JSONException {
        JSONArray cpArray = getJsonArrayValue(json, "cp");
        if (cpArray != null) {
            this.cp = new ArrayList<ContentPageUpdate>();
            for (int i = 0; i < cpArray.length(); i++) {
                this.cp.add(new ContentPageUpdate(cpArray.getJSONObject(i)));
            }
        }
    }

    public List<ContentPageUpdate> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageUpdate> cp) {
        this.cp = cp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Writes pages in list order; a null list leaves "cp" out, matching the constructor.
        if (cp != null) {
            JSONArray array = new JSONArray();
            for (ContentPageUpdate item : cp) {
                array.put(item.toJsonObject());
            }
            json.put("cp", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BUiInfoUpdate{" + "cp=" + cp + '}';
    }
}
