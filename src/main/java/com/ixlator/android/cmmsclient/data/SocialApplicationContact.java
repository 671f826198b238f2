/*
 * Parses one contact who uses the application. It holds a required nested SocialContact plus a
 * user id, phone number, call and chat blocking flags, a visibility status and four name and graph
 * fields. The constructor throws JSONException before reading anything else if socialContact is
 * missing or is not an object. Both serializers write the nested contact and the six fields after
 * it. username, userGraphNodeId, sipUsername and xmppUsername are read, exposed by getters and
 * printed by toString, but neither serializer writes them. SocialContactsResponse builds these
 * objects from its applicationUsers entries.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialApplicationContact extends BaseJsonObject implements Jsonable {

    private final SocialContact socialContact;
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String visibilityStatus;
    private final String username;
    private final long userGraphNodeId;
    private final String sipUsername;
    private final String xmppUsername;

    SocialApplicationContact(final JSONObject jsonObject) throws JSONException {
        // The instanceof test rejects null, arrays and primitive values alike, so only a JSON
        // object gets through.
        Object object = getObjectValue(jsonObject, "socialContact");
        if (object == null || !(object instanceof JSONObject))
            throw new JSONException("Missing socialContact");

        socialContact = new SocialContact((JSONObject)object);

        // The remaining fields are read in declaration order through base helpers, which decide
        // what an absent key yields.
        userId = getJsonLongValue(jsonObject, "userId");

        primaryPhoneNumber = getJsonStringValue(jsonObject, "primaryPhoneNumber");

        // blockCall and blockChat are independent flags, so a contact can block calls without
        // blocking chat.
        blockCall = getJsonBooleanValue(jsonObject, "blockCall");

        blockChat = getJsonBooleanValue(jsonObject, "blockChat");

        visibilityStatus = getJsonStringValue(jsonObject, "visibilityStatus");

        username = getJsonStringValue(jsonObject, "username");

        userGraphNodeId = getJsonLongValue(jsonObject, "userGraphNodeId");

        sipUsername = getJsonStringValue(jsonObject, "sipUsername");

        xmppUsername = getJsonStringValue(jsonObject, "xmppUsername");
    }

    public String getUsername() {
        return username;
    }

    public long getUserGraphNodeId() {
        return userGraphNodeId;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getXmppUsername() {
        return xmppUsername;
    }

    public SocialContact getSocialContact() {
        return socialContact;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public String getVisibilityStatus() {
        return visibilityStatus;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        // The SocialContact is put as its toJsonObject result, like toJsonString, which nests
        // its JSON text.
        jsonObject.put("socialContact", socialContact.toJsonObject());
        // Primitive fields go in as JSON numbers and booleans. Null strings drop their keys under
        // JSONObject.put.
        jsonObject.put("userId", userId);
        jsonObject.put("primaryPhoneNumber", primaryPhoneNumber);
        jsonObject.put("blockCall", blockCall);
        jsonObject.put("blockChat", blockChat);
        jsonObject.put("visibilityStatus", visibilityStatus);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // The nested contact's own JSON text is spliced in as the value, unquoted, so it must
        // itself be a complete JSON object.
        sb.append("\"socialContact\":").append(socialContact.toJsonString()).append(",");
        sb.append("\"userId\":").append(userId).append(",");
        sb.append("\"primaryPhoneNumber\":\"").append(primaryPhoneNumber).append("\",");
        // The booleans are written as bare literals, for example
        // "blockCall":false,"blockChat":true.
        sb.append("\"blockCall\":").append(blockCall).append(",");
        sb.append("\"blockChat\":").append(blockChat).append(",");
        sb.append("\"visibilityStatus\":\"").append(visibilityStatus).append("\"");

        sb.append("}");

        // Each '/' in the assembled text becomes '\/'.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialApplicationContact");
        sb.append("{socialContact=").append(socialContact);
        sb.append(", userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append(", visibilityStatus='").append(visibilityStatus).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", userGraphNodeId=").append(userGraphNodeId);
        sb.append(", sipUsername=").append(sipUsername);
        sb.append(", xmppUsername='").append(xmppUsername).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
