/*
 * Holds one contact as names plus lists of e-mail addresses and phone numbers, built from values
 * the caller collected or from a JSON object. The instance owns both lists: the caller's lists are
 * copied in and the getters hand out read-only views, so code outside cannot change them after
 * construction. Both JSON writers pass each name through encodeForJSON, but they treat empty lists
 * differently: toJsonObject always calls writeListStrEncoded, while toJsonString leaves an empty
 * list out entirely.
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

/**
 * Address book entries as read by the app.
 */
class RawAddressBookEntry extends BaseJsonObject implements Jsonable {

    private final String       nativeEntryId;
    private final String       firstName;
    private final String       lastName;
    private final String       middleName;
    /**
     * Initialized here so both constructors start from an empty list and neither list is ever
     * null.
     */
    private final List<String> emailAddresses = new ArrayList<String>();
    private final List<String> phoneNumbers   = new ArrayList<String>();

    RawAddressBookEntry ( String nativeEntryId, String firstName, String lastName, String middleName,
                          List<String> emailAddresses, List<String> phoneNumbers ) {
        this.nativeEntryId     = nativeEntryId;
        this.firstName         = firstName;
        this.lastName          = lastName;
        this.middleName        = middleName;
        // A null list counts as no entries; a non-null one is copied, so later changes to the
        // caller's list do not reach this entry.
        if ( emailAddresses != null )
            this.emailAddresses.addAll                   (emailAddresses);
        if ( phoneNumbers != null )
            this.phoneNumbers.addAll                     (phoneNumbers);
    }

    RawAddressBookEntry(JSONObject json) throws JSONException {
        this.nativeEntryId     = getJsonStringValue(json, "nativeEntryId");
        this.firstName         = getJsonStringValue(json, "firstName");
        this.lastName          = getJsonStringValue(json, "lastName");
        this.middleName        = getJsonStringValue(json, "middleName");
        // A null array from the helper leaves the list empty; otherwise each element is added as a
        // string in array order.
        JSONArray ja = getJsonArrayValue(json, "emailAddresses");
        if ( ja != null ) {
            for ( int i=0; i<ja.length(); i++ ) {
                String str = ja.getString(i);
                emailAddresses.add(str);
            }
        }
        ja = getJsonArrayValue(json,"phoneNumbers");
        if ( ja != null ) {
            for ( int i=0; i<ja.length(); i++ ) {
                String str = ja.getString(i);
                phoneNumbers.add(str);
            }
        }
    }

    String getNativeEntryId() { return this.nativeEntryId; }

    String getFirstName() { return this.firstName; }

    String getLastName() { return this.lastName; }

    String getMiddleName() { return this.middleName; }

    /**
     * Read-only view over the internal list, not a copy.
     */
    List<String> getEmailAddresses() {
        return(Collections.unmodifiableList(this.emailAddresses));
    }

    List<String> getPhoneNumbers() {
        return(Collections.unmodifiableList(this.phoneNumbers));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        String str = encodeForJSON(nativeEntryId);
        json.put("nativeEntryId",str);
        str = encodeForJSON(firstName);
        json.put("firstName", str);
        str = encodeForJSON(lastName);
        json.put("lastName", str);
        str = encodeForJSON(middleName);
        json.put("middleName",str);
        writeListStrEncoded(json,"emailAddresses",emailAddresses);
        writeListStrEncoded(json,"phoneNumbers",phoneNumbers);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        String str = encodeForJSON(nativeEntryId);
        sb.append("\"nativeEntryId\":\"").append(str).append("\",");
        str = encodeForJSON(firstName);
        sb.append("\"firstName\":\"").append(str).append("\",");
        str = encodeForJSON(lastName);
        sb.append("\"lastName\":\"").append(str).append("\",");
        str = encodeForJSON(middleName);
        // middleName carries no trailing comma, so each optional list below opens with its own
        // comma; with both lists empty the text closes right after middleName.
        sb.append("\"middleName\":\"").append(str).append("\"");
        if ( !emailAddresses.isEmpty() ) {
            sb.append(",\"emailAddresses\":");
            sb.append(jsonStringCollectionStr(emailAddresses,true,true));
        }
        if (!phoneNumbers.isEmpty()) {
            sb.append(",\"phoneNumbers\":");
            sb.append(jsonStringCollectionStr(phoneNumbers, true, true));
        }
        sb.append("}");

        // Escapes every "/" as "\/" in the whole text, so a value such as "a/b" is sent as "a\/b".
        return (sb.toString().replace("/", "\\/"));
    }

    @Override
    public String toString() {
        // Prints the raw values, not the encodeForJSON output, with lists in List.toString form
        // such as [a, b].
        StringBuilder sb = new StringBuilder();
        sb.append("RawAddressBookEntry");
        sb.append("{nativeEntryId='").append(nativeEntryId).append('\'');
        sb.append(", firstName='").append(firstName).append('\'');
        sb.append(", lastName='").append(lastName).append('\'');
        sb.append(", middleName='").append(middleName).append('\'');
        sb.append(", emailAddresses=").append(emailAddresses);
        sb.append(", phoneNumbers=").append(phoneNumbers);
        sb.append('}');
        return sb.toString();
    }
}
