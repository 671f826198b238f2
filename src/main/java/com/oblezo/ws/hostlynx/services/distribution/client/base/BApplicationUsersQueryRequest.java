package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address book entries to look up among the application's users, with the user's country (c)
 * for reading local numbers.
 */
public class BApplicationUsersQueryRequest extends BaseJsonObject implements Jsonable, Serializable {

    private String c;
    private List<BNativeAddressBookEntry> e;

    /**
     * The list is kept as given, so changes made to it before serialising are sent.
     */
    public BApplicationUsersQueryRequest(String country, List<BNativeAddressBookEntry> entries) {
        this.c = country;
        this.e = entries;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key put with a null value, so a null country sends no "c".
        json.put("c", c);
        // "e" is always sent, as [] when entries is null.
        JSONArray array = new JSONArray();
        if (e != null) {
            for (BNativeAddressBookEntry entry : e) {
                array.put(entry.toJsonObject());
            }
        }
        json.put("e", array);
        return json;
    }

    @Override
    public String toString() {
        return "ApplicationUsersQueryRequest{c='" + c + "', e=" + e + '}';
    }
}
