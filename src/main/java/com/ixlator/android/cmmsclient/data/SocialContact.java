package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One contact of the user on a social network, as that network names it.
 */
public class SocialContact extends BaseJsonObject implements Jsonable {

    /**
     * All fields are final, so a contact never changes once parsed.
     */
    private final String socialId;
    private final String socialType;
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final String emailAddress;
    private final String imageUrl;

    /**
     * Package-private: only this package builds contacts from JSON, though the class and its
     * getters are public.
     */
    SocialContact(final JSONObject jsonObject) throws JSONException {
        socialId = getJsonStringValue(jsonObject, "socialId");
        socialType = getJsonStringValue(jsonObject, "socialType");
        firstName = getJsonStringValue(jsonObject, "firstName");
        lastName = getJsonStringValue(jsonObject, "lastName");
        middleName = getJsonStringValue(jsonObject, "middleName");
        emailAddress = getJsonStringValue(jsonObject, "emailAddress");
        imageUrl = getJsonStringValue(jsonObject, "imageUrl");
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // Writes the same seven keys the constructor reads. A null field leaves its key out,
        // because org.json put with null removes it.
        jsonObject.put("socialId", socialId);
        jsonObject.put("socialType", socialType);
        jsonObject.put("firstName", firstName);
        jsonObject.put("lastName", lastName);
        jsonObject.put("middleName", middleName);
        jsonObject.put("emailAddress", emailAddress);
        jsonObject.put("imageUrl", imageUrl);
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialContact");
        // Null prints as 'null' in quotes, the same as the string "null".
        sb.append("{socialId='").append(socialId).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append(", firstName='").append(firstName).append('\'');
        sb.append(", lastName='").append(lastName).append('\'');
        sb.append(", middleName='").append(middleName).append('\'');
        sb.append(", emailAddress='").append(emailAddress).append('\'');
        sb.append(", imageUrl='").append(imageUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
