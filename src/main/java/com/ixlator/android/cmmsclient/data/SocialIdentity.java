package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own account on one social network, as the server links it.
 */
class SocialIdentity extends BaseJsonObject implements Jsonable {

    private final long id;
    private final String type;
    private final String socialId;
    private final String name;
    private final String email;
    private final String imageUrl;

    /**
     * Reads the same six keys that toJsonObject writes.
     */
    SocialIdentity(final JSONObject jsonObject) throws JSONException {
        id = getJsonLongValue(jsonObject, "id");
        type = getJsonStringValue(jsonObject, "type");
        socialId = getJsonStringValue(jsonObject, "socialId");
        name = getJsonStringValue(jsonObject, "name");
        email = getJsonStringValue(jsonObject, "email");
        imageUrl = getJsonStringValue(jsonObject, "imageUrl");
    }

    /**
     * Package-private getters, so only this package reads the values.
     */
    long getId() {
        return id;
    }

    String getType() {
        return type;
    }

    String getSocialId() {
        return socialId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    String getImageUrl() {
        return imageUrl;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // id is a primitive long and is always written. Each null string leaves its key out,
        // because org.json put with null removes it.
        jsonObject.put("id", id);
        jsonObject.put("type", type);
        jsonObject.put("socialId", socialId);
        jsonObject.put("name", name);
        jsonObject.put("email", email);
        jsonObject.put("imageUrl", imageUrl);
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialIdentity");
        // id prints bare and the strings print in quotes, with null shown as 'null'.
        sb.append("{id=").append(id);
        sb.append(", type='").append(type).append('\'');
        sb.append(", socialId='").append(socialId).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", email='").append(email).append('\'');
        sb.append(", imageUrl='").append(imageUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
