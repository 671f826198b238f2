/*
 * Parses a social-contacts reply into two lists: contacts who use the application, built as
 * SocialApplicationContact, and contacts who do not, built as plain SocialContact. Each key may
 * hold a single object or an array, and a missing key leaves its list empty. The lists are filled
 * only in the constructor and are exposed as unmodifiable views. Both serializers read that same
 * state.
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

public class SocialContactsResponse extends BaseJsonObject implements Jsonable {

    /**
     * Entries keep the order in which they appear in the JSON array.
     */
    private final List<SocialApplicationContact> applicationUsers = new ArrayList<>();
    private final List<SocialContact> nonApplicationUsers = new ArrayList<>();

    SocialContactsResponse(final JSONObject jsonObject) throws JSONException {
        // A lone object becomes a one-entry list. Any other non-null value is cast to JSONArray,
        // so a string value throws ClassCastException.
        Object object = getObjectValue(jsonObject, "applicationUsers");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject)object;
                SocialApplicationContact applicationContact = new SocialApplicationContact(obj);
                applicationUsers.add(applicationContact);
            } else {
                JSONArray jsonArray = (JSONArray)object;
                // If any element is not an object or fails to parse, JSONException escapes and the
                // whole constructor fails. No partly built response is ever returned.
                for(int i=0; i<jsonArray.length(); ++i)
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SocialApplicationContact applicationContact = new SocialApplicationContact(obj);
                    applicationUsers.add(applicationContact);
                }
            }
        }

        // The same single-object-or-array rule applies here, but entries are built directly as
        // SocialContact.
        object = getObjectValue(jsonObject, "nonApplicationUsers");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject)object;
                SocialContact contact = new SocialContact(obj);
                nonApplicationUsers.add(contact);
            } else {
                JSONArray jsonArray = (JSONArray)object;
                for(int i=0; i<jsonArray.length(); ++i)
                {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SocialContact contact = new SocialContact(obj);
                    nonApplicationUsers.add(contact);
                }
            }
        }
    }

    public List<SocialApplicationContact> getApplicationUsers() {
        return Collections.unmodifiableList(applicationUsers);
    }

    public List<SocialContact> getNonApplicationUsers() {
        return Collections.unmodifiableList(nonApplicationUsers);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        // Both lists are written through the base writeList helper under their own keys.
        writeList(jsonObject, "applicationUsers", applicationUsers);
        writeList(jsonObject, "nonApplicationUsers", nonApplicationUsers);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        // Tracks whether a member has been written yet, so the separating comma appears only when
        // both lists are non-empty. With both lists empty, the output is {}.
        boolean isInitial = true;

        sb.append("{");

        if (!applicationUsers.isEmpty()) {
            sb.append("\"applicationUsers\":");
            // The nested JSON is already serialized with its slashes escaped and is appended as is.
            sb.append(jsonCollectionStr(applicationUsers, true));

            isInitial = false;
        }

        if (!nonApplicationUsers.isEmpty()) {
            if (!isInitial)
                sb.append(",");

            sb.append("\"nonApplicationUsers\":");
            sb.append(jsonCollectionStr(nonApplicationUsers, true));
        }

        sb.append("}");

        // No replace pass runs on the outer text, so nested item text is not rewritten a second
        // time.
        return sb.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SocialContactsResponse");
        sb.append("{applicationUsers=").append(applicationUsers);
        sb.append(", nonApplicationUsers=").append(nonApplicationUsers);
        sb.append('}');
        return sb.toString();
    }
}
