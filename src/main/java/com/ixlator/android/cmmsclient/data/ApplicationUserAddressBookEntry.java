/*
 * One address book entry linked to an application user: native entry id and number, the number in
 * E.164 form, whether it is the primary number and which number that is, the user id, and flags
 * that block calls and chats. It is built from plain values or from a JSON object through the
 * BaseJsonObject getters. Both writers use the same key names the JSON constructor reads;
 * toJsonObject goes through org.json, while toJsonString concatenates text and escapes slashes.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class ApplicationUserAddressBookEntry extends BaseJsonObject implements Jsonable {

    /**
     * Stores the values as given; nothing here rejects null strings.
     */
    ApplicationUserAddressBookEntry(int nativeEntryId,
                                    String nativePhoneNumber,
                                    String e164PhoneNumber,
                                    boolean isPrimaryNumber,
                                    String primaryPhoneNumber,
                                    long userId, boolean blockCall,
                                    boolean blockChat)
    {
        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.isPrimaryNumber = isPrimaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    /**
     * Each field comes from the key of the same name; what happens on a missing key or a wrong
     * type is decided by the BaseJsonObject getters.
     */
    ApplicationUserAddressBookEntry(JSONObject jsonObject) throws JSONException
    {
        this.nativeEntryId = getJsonIntValue(jsonObject, "nativeEntryId");
        this.nativePhoneNumber = getJsonStringValue(jsonObject, "nativePhoneNumber");
        this.e164PhoneNumber = getJsonStringValue(jsonObject, "e164PhoneNumber");
        this.isPrimaryNumber = getJsonBooleanValue(jsonObject, "isPrimaryNumber");
        this.primaryPhoneNumber = getJsonStringValue(jsonObject, "primaryPhoneNumber");
        this.userId = getJsonLongValue(jsonObject, "userId");
        this.blockCall = getJsonBooleanValue(jsonObject, "blockCall");
        this.blockChat = getJsonBooleanValue(jsonObject, "blockChat");
    }

    /**
     * All fields are final, so an entry never changes after construction.
     */
    private final int nativeEntryId;
    private final String nativePhoneNumber;
    private final String e164PhoneNumber;
    private final boolean isPrimaryNumber;
    private final String primaryPhoneNumber;
    private final long userId;
    private final boolean blockCall;
    private final boolean blockChat;

    int getNativeEntryId() {
        return nativeEntryId;
    }
    String getNativePhoneNumber() {
        return nativePhoneNumber;
    }
    String getE164PhoneNumber() {
        return e164PhoneNumber;
    }
    boolean isPrimaryNumber() {
        return isPrimaryNumber;
    }
    String getPrimaryPhoneNumber() { return primaryPhoneNumber; }
    public long getUserId() { return userId; }
    public boolean isBlockCall() { return blockCall; }
    public boolean isBlockChat() {  return blockChat; }

    /**
     * With org.json, put with a null String removes the key, so a null number is left out of this
     * object rather than written as null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("nativeEntryId", nativeEntryId);
        jsonObject.put("nativePhoneNumber", nativePhoneNumber);
        jsonObject.put("e164PhoneNumber", e164PhoneNumber);
        jsonObject.put("isPrimaryNumber", isPrimaryNumber);
        jsonObject.put("primaryPhoneNumber", primaryPhoneNumber);
        jsonObject.put("userId", userId);
        jsonObject.put("blockCall", blockCall);
        jsonObject.put("blockChat", blockChat);

        return jsonObject;
    }

    /**
     * String values are placed between quotes as they are, without escaping quotes or backslashes;
     * a null number prints as the text null inside quotes, e.g. "nativePhoneNumber":"null".
     */
    @Override
    public String toJsonString() {
        StringBuilder jsonStr = new StringBuilder();

        jsonStr.append("{");
        jsonStr.append("\"nativeEntryId\":").append(nativeEntryId).append(",");
        jsonStr.append("\"nativePhoneNumber\":\"").append(nativePhoneNumber).append("\",");
        jsonStr.append("\"e164PhoneNumber\":\"").append(e164PhoneNumber).append("\",");
        jsonStr.append("\"isPrimaryNumber\":").append(isPrimaryNumber).append(",");
        jsonStr.append("\"primaryPhoneNumber\":\"").append(primaryPhoneNumber).append("\",");
        jsonStr.append("\"userId\":").append(userId).append(",");
        jsonStr.append("\"blockCall\":").append(blockCall).append(",");
        jsonStr.append("\"blockChat\":").append(blockChat);
        jsonStr.append("}");

        // Escapes every slash in the finished text, e.g. a/b becomes a\/b.
        return jsonStr.toString().replace("/", "\\/");
    }

    /**
     * Debug text with no escaping, listing every field.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ApplicationUserAddressBookEntry");
        sb.append("{nativeEntryId=").append(nativeEntryId);
        sb.append(", nativePhoneNumber='").append(nativePhoneNumber).append('\'');
        sb.append(", e164PhoneNumber='").append(e164PhoneNumber).append('\'');
        sb.append(", isPrimaryNumber=").append(isPrimaryNumber);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", userId=").append(userId);
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append('}');
        return sb.toString();
    }
}
