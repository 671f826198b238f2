package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A further phone number assigned to the user, with the id the server gave it.
 */
class AdditionalIdentity extends BaseJsonObject implements Jsonable {

    private final long id;
    private final String phoneNumber;

    AdditionalIdentity(final JSONObject jsonObject) throws JSONException {
        id = getJsonLongValue(jsonObject, "id");
        phoneNumber = getJsonStringValue(jsonObject, "phoneNumber");
    }

    /**
     * Package-private, so only this package reads the values.
     */
    long getId() {
        return id;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Writes the same keys the constructor reads. A null phone number leaves its key out,
        // because org.json put with null removes the key.
        jsonObject.put("id", id);
        jsonObject.put("phoneNumber", phoneNumber);
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AdditionalIdentity");
        sb.append("{id=").append(id);
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
