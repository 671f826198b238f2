/*
 * Parses the server's answer to an address book sync: a list of entries matched to application
 * users, read from the key applicationUserEntries. The key may hold one object or an array; a
 * missing value leaves the list empty. The entries can be written back as a JSONObject via
 * writeList or as a hand-built string.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressBookSyncResponse extends BaseJsonObject implements Jsonable {

    private final List<ApplicationUserAddressBookEntry> applicationUserEntries = new ArrayList<ApplicationUserAddressBookEntry>();

    /**
     * A JSONObject yields one entry; any other non-null value is cast to JSONArray, so a value of
     * another type throws ClassCastException.
     */
    public AddressBookSyncResponse(JSONObject jsonObject) throws JSONException {
        Object entries = getObjectValue(jsonObject, "applicationUserEntries");
        if(entries != null)
        {
            if(entries instanceof JSONObject)
            {
                JSONObject userEntryObject = (JSONObject)entries;
                ApplicationUserAddressBookEntry userEntry = new ApplicationUserAddressBookEntry(userEntryObject);
                this.applicationUserEntries.add(userEntry);
            }
            else {
                JSONArray userEntriesArray = (JSONArray)entries;
                for (int i = 0; i < userEntriesArray.length(); i++) {
                    JSONObject userEntryObject = userEntriesArray.getJSONObject(i);
                    ApplicationUserAddressBookEntry userEntry = new ApplicationUserAddressBookEntry(userEntryObject);
                    this.applicationUserEntries.add(userEntry);
                }
            }
        }
    }

    /**
     * Read-only view; the list is filled only by the constructor.
     */
    public List<ApplicationUserAddressBookEntry> getApplicationUserEntries() { return Collections.unmodifiableList(applicationUserEntries); }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        writeList(jsonObject, "applicationUserEntries", applicationUserEntries);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder jsonStr = new StringBuilder();

        jsonStr.append("{");
        // With no entries the result is just {}.
        if(!applicationUserEntries.isEmpty())
        {
            jsonStr.append("\"applicationUserEntries\":");
            jsonStr.append(jsonCollectionStr(applicationUserEntries, true));
        }

        jsonStr.append("}");

        // Every slash in the assembled text becomes \/, which JSON readers decode as a plain
        // slash, e.g. a/b is sent as a\/b.
        return jsonStr.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookSyncResponse");
        sb.append("{applicationUserEntries=").append(applicationUserEntries);
        sb.append('}');
        return sb.toString();
    }

}
