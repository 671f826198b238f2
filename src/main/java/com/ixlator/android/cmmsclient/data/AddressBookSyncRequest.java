/*
 * Carries the added, modified and deleted raw address book entries of a sync and converts them to
 * and from JSON. The JSON constructor reads each of the three keys as either one object or an
 * array of objects, so a single entry can arrive without an array around it. toJsonObject writes
 * all three keys through the base class writeList, while toJsonString builds the text by hand and
 * drops any empty list, so a request with nothing in it becomes {}.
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

class AddressBookSyncRequest extends BaseJsonObject implements Jsonable {

    private final List<RawAddressBookEntry> addedEntries = new ArrayList<RawAddressBookEntry>();
    private final List<RawAddressBookEntry> modifiedEntries = new ArrayList<RawAddressBookEntry>();
    private final List<RawAddressBookEntry> deletedEntries = new ArrayList<RawAddressBookEntry>();

    /**
     * Copies each list, so later changes by the caller don't reach this request; a null argument
     * throws NullPointerException.
     */
    public AddressBookSyncRequest(List<RawAddressBookEntry> addedEntries, List<RawAddressBookEntry> modifiedEntries, List<RawAddressBookEntry> deletedEntries) {
        this.addedEntries.addAll(addedEntries);
        this.modifiedEntries.addAll(modifiedEntries);
        this.deletedEntries.addAll(deletedEntries);
    }

    /**
     * A key for which getObjectValue gives null leaves its list empty. A JSONObject value yields
     * exactly one entry; any other value is cast to JSONArray, so a value of another type throws
     * ClassCastException, and an array element that isn't an object makes getJSONObject throw
     * JSONException.
     */
    public AddressBookSyncRequest(JSONObject jsonObject) throws JSONException {
        Object entries = getObjectValue(jsonObject, "addedEntries");
        if(entries != null)
        {
            if(entries instanceof JSONObject)
            {
                JSONObject entryObject = (JSONObject)entries;
                RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                this.addedEntries.add(entry);
            }
            else
            {
                JSONArray entryArray = (JSONArray)entries;
                for (int i = 0; i < entryArray.length(); i++) {
                    JSONObject entryObject = entryArray.getJSONObject(i);
                    RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                    this.addedEntries.add(entry);
                }
            }
        }

        // Same single-object-or-array rule as for addedEntries, this time filling modifiedEntries.
        entries = getObjectValue(jsonObject, "modifiedEntries");
        if(entries != null)
        {
            if(entries instanceof JSONObject)
            {
                JSONObject entryObject = (JSONObject)entries;
                RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                this.modifiedEntries.add(entry);
            }
            else
            {
                JSONArray entryArray = (JSONArray)entries;
                for (int i = 0; i < entryArray.length(); i++) {
                    JSONObject entryObject = entryArray.getJSONObject(i);
                    RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                    this.modifiedEntries.add(entry);
                }
            }
        }

        // Same rule again, filling deletedEntries.
        entries = getObjectValue(jsonObject, "deletedEntries");
        if(entries != null)
        {
            if(entries instanceof JSONObject)
            {
                JSONObject entryObject = (JSONObject)entries;
                RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                this.deletedEntries.add(entry);
            }
            else
            {
                JSONArray entryArray = (JSONArray)entries;
                for (int i = 0; i < entryArray.length(); i++) {
                    JSONObject entryObject = entryArray.getJSONObject(i);
                    RawAddressBookEntry entry = new RawAddressBookEntry(entryObject);
                    this.deletedEntries.add(entry);
                }
            }
        }
    }

    /**
     * Each getter returns a read-only view; writing through it throws
     * UnsupportedOperationException.
     */
    public List<RawAddressBookEntry> getAddedEntries() { return Collections.unmodifiableList(addedEntries); }

    public List<RawAddressBookEntry> getModifiedEntries() { return Collections.unmodifiableList(modifiedEntries); }

    public List<RawAddressBookEntry> getDeletedEntries() { return Collections.unmodifiableList(deletedEntries); }

    /**
     * Unlike toJsonString, this calls writeList for every list, empty or not; what writeList emits
     * for an empty list is decided by BaseJsonObject.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        writeList(jsonObject, "addedEntries", addedEntries);
        writeList(jsonObject, "modifiedEntries", modifiedEntries);
        writeList(jsonObject, "deletedEntries", deletedEntries);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder jsonStr = new StringBuilder();
        // firstMember decides whether a comma must come before the next member; with only modified
        // and deleted entries present the text is {"modifiedEntries":[...],"deletedEntries":[...]}
        // with no leading comma.
        boolean firstMember = true;

        jsonStr.append("{");

        // Empty lists are left out entirely, not written as empty arrays.
        if(!addedEntries.isEmpty())
        {
            jsonStr.append("\"addedEntries\":");
            jsonStr.append(jsonCollectionStr(addedEntries, true));
            firstMember = false;
        }

        if(!modifiedEntries.isEmpty())
        {
            if(!firstMember)
                jsonStr.append(",");

            jsonStr.append("\"modifiedEntries\":");
            jsonStr.append(jsonCollectionStr(modifiedEntries, true));
            firstMember = false;
        }

        if(!deletedEntries.isEmpty())
        {
            if(!firstMember)
                jsonStr.append(",");

            // firstMember needs no update here because no member follows.
            jsonStr.append("\"deletedEntries\":");
            jsonStr.append(jsonCollectionStr(deletedEntries, true));
        }

        jsonStr.append("}");

        // The entries are already serialized with their slashes escaped, e.g. "a/b" as "a\/b".
        return jsonStr.toString();
    }

    /**
     * Debug text built from the lists' own toString, with no JSON escaping.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookSyncRequest");
        sb.append("{addedEntries=").append(addedEntries);
        sb.append(", modifiedEntries=").append(modifiedEntries);
        sb.append(", deletedEntries=").append(deletedEntries);
        sb.append('}');
        return sb.toString();
    }

}
