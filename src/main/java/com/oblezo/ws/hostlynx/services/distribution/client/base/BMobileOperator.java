package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current mobile operator's settings: its local number prefixes (ip, comma separated), its
 * APN list (ka) and whether VoIP is allowed while visiting (alvc).
 */
public class BMobileOperator extends BaseJsonObject implements Jsonable, Serializable {

    protected String ip;
    protected List<String> ka;
    protected boolean alvc;

    public BMobileOperator(JSONObject json) throws JSONException {
        // ip is kept as the raw comma-separated string and is not split here.
        this.ip = getJsonStringValue(json, "ip");
        JSONArray kaArray = getJsonArrayValue(json, "ka");
        // ka stays null when the array is absent. The getter returns the list itself, so a
        // caller's changes show up in toJsonObject.
        if (kaArray != null) {
            this.ka = new ArrayList<String>();
            for (int i = 0; i < kaArray.length(); i++) {
                this.ka.add(kaArray.getString(i));
            }
        }
        this.alvc = getJsonBooleanValue(json, "alvc");
    }

    public String getIp() {
        return ip;
    }

    public List<String> getKa() {
        return ka;
    }

    public boolean isAlvc() {
        return alvc;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (ip != null) {
            json.put("ip", ip);
        }
        if (ka != null) {
            JSONArray array = new JSONArray();
            for (String item : ka) {
                array.put(item);
            }
            json.put("ka", array);
        }
        // alvc is always written.
        json.put("alvc", alvc);
        return json;
    }

    @Override
    public String toString() {
        return "BMobileOperator{" + "ip=" + ip + ", " + "ka=" + ka + ", " + "alvc=" + alvc + '}';
    }
}
