package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address book entry sent to (and marked by) the application users query.
 */
public class BNativeAddressBookEntry extends BaseJsonObject implements Jsonable, Serializable {

    protected String uid;
    protected String phoneNumber;
    protected String displayName;
    protected long photoId;
    protected long contactId;
    protected boolean hasApp;
    protected boolean selected;

    public BNativeAddressBookEntry() {
    }

    /**
     * The JSON keys are short forms of the field names (pn, dn, pid, cid, ha, s). Keep the
     * constructor and toJsonObject in step when renaming a key.
     */
    public BNativeAddressBookEntry(JSONObject json) throws JSONException {
        this.uid = getJsonStringValue(json, "uid");
        this.phoneNumber = getJsonStringValue(json, "pn");
        this.displayName = getJsonStringValue(json, "dn");
        this.photoId = getJsonLongValue(json, "pid");
        this.contactId = getJsonLongValue(json, "cid");
        this.hasApp = getJsonBooleanValue(json, "ha");
        // hasApp and selected are the marks carried in the query reply. An entry built with the
        // no-arg constructor sends them as false unless set.
        this.selected = getJsonBooleanValue(json, "s");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean isHasApp() {
        return hasApp;
    }

    public void setHasApp(boolean hasApp) {
        this.hasApp = hasApp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        if (uid != null) {
            json.put("uid", uid);
        }
        if (phoneNumber != null) {
            json.put("pn", phoneNumber);
        }
        if (displayName != null) {
            json.put("dn", displayName);
        }
        // The ids and flags are primitives, so they are always written, as 0 or false when never
        // set. Only the three strings are left out when null.
        json.put("pid", photoId);
        json.put("cid", contactId);
        json.put("ha", hasApp);
        json.put("s", selected);
        return json;
    }

    @Override
    public String toString() {
        return "BNativeAddressBookEntry{" + "uid=" + uid + ", " + "phoneNumber=" + phoneNumber + ", " + "displayName=" + displayName + ", " + "photoId=" + photoId + ", " + "contactId=" + contactId + ", " + "hasApp=" + hasApp + ", " + "selected=" + selected + '}';
    }
}
