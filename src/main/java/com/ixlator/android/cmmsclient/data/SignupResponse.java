/*
 * Parses a signup reply from a JSONObject into four strings, two identity lists and a required
 * nested LoginResponse, and writes it back out as a JSONObject or as hand-built JSON text. The
 * constructor reads the strings first, then each identity key, then the loginResponse object, and
 * the attributes last. The identity keys may hold either one object or an array. Both serializers
 * use the base class's attribute and collection helpers on the same state. The text form rewrites
 * every slash in the finished string.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SignupResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String signupLoginNotification;
    private final String phoneNumber;
    private final String username;
    private final String password;
    private final LoginResponse loginResponse;

    /**
     * Filled only in the constructor. The getters hand out unmodifiable views of these lists, so
     * callers can read the identities but cannot add or remove any.
     */
    private final List<AdditionalIdentity> knownAdditionalIdentities = new ArrayList<>();
    private final List<SocialIdentity> knownSocialIdentities = new ArrayList<>();

    SignupResponse(final JSONObject jsonObject) throws JSONException {
        super("preferences");

        signupLoginNotification = getJsonStringValue(jsonObject, "signupLoginNotification");
        phoneNumber = getJsonStringValue(jsonObject, "phoneNumber");
        username = getJsonStringValue(jsonObject, "username");
        password = getJsonStringValue(jsonObject, "password");

        // A lone identity may arrive as a bare object instead of a one-element array, and both
        // become list entries. A missing key, which comes back as null, leaves the list empty. Any
        // other value is cast to JSONArray, so a string value throws ClassCastException.
        Object object = getObjectValue(jsonObject, "knownAdditionalIdentities");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject)object;
                AdditionalIdentity additionalIdentity = new AdditionalIdentity(obj);
                knownAdditionalIdentities.add(additionalIdentity);
            } else {
                JSONArray additionalIdentitiesArray = (JSONArray)object;
                // Entries keep array order, so [{...},{...}] yields two entries. getJSONObject
                // throws JSONException for an element that is not an object, and that aborts the
                // whole parse.
                for(int i=0; i<additionalIdentitiesArray.length(); ++i)
                {
                    JSONObject obj = additionalIdentitiesArray.getJSONObject(i);
                    AdditionalIdentity additionalIdentity = new AdditionalIdentity(obj);
                    knownAdditionalIdentities.add(additionalIdentity);
                }
            }
        }

        // Same single-object-or-array rule as above, applied to the social identities.
        object = getObjectValue(jsonObject, "knownSocialIdentities");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject)object;
                SocialIdentity socialIdentity = new SocialIdentity(obj);
                knownSocialIdentities.add(socialIdentity);
            } else {
                JSONArray socialIdentitiesArray = (JSONArray)object;
                for(int i=0; i<socialIdentitiesArray.length(); ++i)
                {
                    JSONObject obj = socialIdentitiesArray.getJSONObject(i);
                    SocialIdentity socialIdentity = new SocialIdentity(obj);
                    knownSocialIdentities.add(socialIdentity);
                }
            }
        }

        // Unlike the lists, loginResponse is required. An absent value, or one that is not an
        // object, stops construction with JSONException.
        object = getObjectValue(jsonObject, "loginResponse");
        if (object == null || !(object instanceof JSONObject))
            throw new JSONException("Missing loginResponse");

        loginResponse = new LoginResponse((JSONObject)object);

        // Attributes are read only after every required part has parsed, so a failed parse never
        // reaches this step.
        readAttributes(jsonObject);
    }

    String getSignupLoginNotification() { return signupLoginNotification; }
    String getPhoneNumber() { return phoneNumber; }
    String getUsername() { return username; }
    String getPassword() { return password; }
    List<AdditionalIdentity> getKnownAdditionalIdentities() { return Collections.unmodifiableList(knownAdditionalIdentities); }
    List<SocialIdentity> getKnownSocialIdentities() { return Collections.unmodifiableList(knownSocialIdentities); }
    LoginResponse getLoginResponse() { return loginResponse; }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The identity lists go through the base writeList helper. For the string fields,
        // JSONObject.put removes the key when the value is null, so null fields leave no key at
        // all.
        writeAttributes(jsonObject);

        writeList(jsonObject, "knownAdditionalIdentities", knownAdditionalIdentities);
        writeList(jsonObject, "knownSocialIdentities", knownSocialIdentities);

        jsonObject.put("signupLoginNotification", signupLoginNotification);
        jsonObject.put("phoneNumber", phoneNumber);
        jsonObject.put("username", username);
        jsonObject.put("password", password);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Values are copied between quotes as they are. A null field is written as the quoted text
        // null, for example "phoneNumber":"null".
        sb.append("\"signupLoginNotification\":\"").append(signupLoginNotification).append("\",");
        sb.append("\"phoneNumber\":\"").append(phoneNumber).append("\",");
        sb.append("\"username\":\"").append(username).append("\",");
        sb.append("\"password\":\"").append(password).append("\"");

        // An empty list is left out entirely instead of being written as []. Each optional section
        // brings its own leading comma, because password is always written just before it.
        if (!knownAdditionalIdentities.isEmpty()) {
            sb.append(",\"knownAdditionalIdentities\":");
            sb.append(jsonCollectionStr(knownAdditionalIdentities, true));
        }

        if (!knownSocialIdentities.isEmpty()) {
            sb.append(",\"knownSocialIdentities\":");
            sb.append(jsonCollectionStr(knownSocialIdentities, true));
        }

        // attributesToJsonString appends to the same builder, so the attributes land inside the
        // object, just before the closing brace.
        attributesToJsonString(sb);
        sb.append("}");

        // Every '/' in the finished text becomes '\/', which JSON reads back as the same
        // character. For example, a/b is written a\/b.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SignupResponse");
        sb.append("{signupLoginNotification='").append(signupLoginNotification).append('\'');
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", password='").append(password).append('\'');
        sb.append(", knownAdditionalIdentities=").append(knownAdditionalIdentities);
        sb.append(", knownSocialIdentities=").append(knownSocialIdentities);
        // attributesKey and attributes are fields inherited from the base class.
        sb.append(", ").append(attributesKey).append("=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
