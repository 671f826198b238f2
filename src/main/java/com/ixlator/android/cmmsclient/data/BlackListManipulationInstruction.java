/*
 * An immutable instruction that carries a user id, a primary and an alternative phone number, two
 * block flags (calls and chat), a contact type and a social id and type, and converts to and from
 * JSON. It is built either from explicit arguments or parsed from a JSONObject through the
 * inherited getJson*Value helpers. It is written out either as an org.json JSONObject or as
 * hand-built text. Both writers use the same eight keys the parsing constructor reads, so output
 * from either can be parsed back into an equal set of fields.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class BlackListManipulationInstruction extends BaseJsonObject implements Jsonable
{
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String contactType;
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;


    BlackListManipulationInstruction(long userId, String primaryPhoneNumber, boolean blockCall, boolean blockChat,
                                     String contactType, String alternativeIdentityPhoneNumber, String socialId,
                                     String socialType)
    {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
    }

    /**
     * The key names here must stay in step with those in toJsonObject and toJsonString, or a round
     * trip silently loses fields.
     */
    BlackListManipulationInstruction(JSONObject jsonObject) throws JSONException
    {
        userId = getJsonLongValue(jsonObject, "userId");
        primaryPhoneNumber = getJsonStringValue(jsonObject, "primaryPhoneNumber");
        blockCall = getJsonBooleanValue(jsonObject, "blockCall");
        blockChat = getJsonBooleanValue(jsonObject, "blockChat");
        contactType = getJsonStringValue(jsonObject, "contactType");
        alternativeIdentityPhoneNumber = getJsonStringValue(jsonObject, "alternativeIdentityPhoneNumber");
        socialId = getJsonStringValue(jsonObject, "socialId");
        socialType = getJsonStringValue(jsonObject, "socialType");
    }

    long getUserId()
    {
        return userId;
    }

    String getPrimaryPhoneNumber()
    {
        return primaryPhoneNumber;
    }

    boolean isBlockCall()
    {
        return blockCall;
    }

    boolean isBlockChat()
    {
        return blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        // org.json's put drops the mapping when the value is null, so null string fields are left
        // out of this object entirely, whereas toJsonString writes them as a literal null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userId);
        jsonObject.put("primaryPhoneNumber", primaryPhoneNumber);
        jsonObject.put("blockCall", blockCall);
        jsonObject.put("blockChat", blockChat);
        jsonObject.put("contactType", contactType);
        jsonObject.put("alternativeIdentityPhoneNumber", alternativeIdentityPhoneNumber);
        jsonObject.put("socialId", socialId);
        jsonObject.put("socialType", socialType);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException
    {
        // Builds the JSON text by hand in a fixed key order. Numbers and booleans are appended
        // bare, strings go through quoteJsonString, and the last pair has no trailing comma, so
        // the result is a single well-formed object.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"userId\":").append(userId).append(",");
        sb.append("\"primaryPhoneNumber\":").append(quoteJsonString(primaryPhoneNumber)).append(",");
        sb.append("\"blockCall\":").append(blockCall).append(",");
        sb.append("\"blockChat\":").append(blockChat).append(",");
        sb.append("\"contactType\":").append(quoteJsonString(contactType)).append(",");
        sb.append("\"alternativeIdentityPhoneNumber\":").append(quoteJsonString(alternativeIdentityPhoneNumber)).append(",");
        sb.append("\"socialId\":").append(quoteJsonString(socialId)).append(",");
        sb.append("\"socialType\":").append(quoteJsonString(socialType));
        sb.append("}");
        // Escapes every forward slash as backslash-slash, which JSON allows; for example "a/b"
        // becomes "a\/b". Slashes can only appear inside string values here, since keys, numbers
        // and booleans contain none.
        return sb.toString().replace("/", "\\/");
    }

    private static String quoteJsonString(String value)
    {
        if (value == null)
        {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '"' || c == '\\')
            {
                out.append('\\').append(c);
            }
            else if (c < 0x20)
            {
                out.append("\\u00").append(c < 0x10 ? "0" : "").append(Integer.toHexString(c));
            }
            else
            {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Debug text only: string fields are wrapped in single quotes without escaping, and nulls
     * print as null.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("BlackListManipulationInstruction");
        sb.append("{userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append(", contactType='").append(contactType).append('\'');
        sb.append(", alternativeIdentityPhoneNumber='").append(alternativeIdentityPhoneNumber).append('\'');
        sb.append(", socialId='").append(socialId).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
