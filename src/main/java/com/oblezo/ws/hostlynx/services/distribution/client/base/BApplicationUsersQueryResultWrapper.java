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
 * Reply to an application users query: which of the sent address book entries belong to users of
 * the application.
 */
public class BApplicationUsersQueryResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    protected String at;
    protected String st;
    protected boolean or;
    protected OperationFailureReasons fr;
    protected List<BNativeAddressBookEntry> au;

    /**
     * Leaves every field null and "or" false.
     */
    public BApplicationUsersQueryResultWrapper() {
    }

    public BApplicationUsersQueryResultWrapper(JSONObject json) throws JSONException {
        this.at = getJsonStringValue(json, "at");
        this.st = getJsonStringValue(json, "st");
        this.or = getJsonBooleanValue(json, "or");
        String frValue = getJsonStringValue(json, "fr");
        // An empty "fr" means no reason; an unlisted name makes valueOf throw
        // IllegalArgumentException.
        if (frValue != null && !frValue.equals("")) {
            this.fr = OperationFailureReasons.valueOf(frValue);
        }
        JSONArray auArray = getJsonArrayValue(json, "au");
        // A null "au" leaves the list null; an empty array gives an empty list.
        if (auArray != null) {
            this.au = new ArrayList<BNativeAddressBookEntry>();
            for (int i = 0; i < auArray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object.
                this.au.add(new BNativeAddressBookEntry(auArray.getJSONObject(i)));
            }
        }
    }

    public String getAuthorizationToken() {
        return at;
    }

    public void setAuthorizationToken(String at) {
        this.at = at;
    }

    public void setServerToken(String st) {
        this.st = st;
    }

    public boolean isOperationResult() {
        return or;
    }

    public void setOperationResult(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }

    public void setFailureReason(OperationFailureReasons fr) {
        this.fr = fr;
    }

    /**
     * Returns the stored list itself, not a copy; null when the reply gave no "au" array.
     */
    public List<BNativeAddressBookEntry> getApplicationUsers() {
        return au;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (at != null) {
            json.put("at", at);
        }
        if (st != null) {
            json.put("st", st);
        }
        // Always written, false unless set; the null fields around it are left out.
        json.put("or", or);
        if (fr != null) {
            json.put("fr", fr.name());
        }
        if (au != null) {
            JSONArray array = new JSONArray();
            for (BNativeAddressBookEntry item : au) {
                array.put(item.toJsonObject());
            }
            json.put("au", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "BApplicationUsersQueryResultWrapper{" + "at=" + at + ", " + "st=" + st + ", " + "or=" + or + ", " + "fr=" + fr + ", " + "au=" + au + '}';
    }
}
