/*
 * Parses a ranking reply whose applicationUserRankings value may be one JSON object or an array of
 * them. Either form is normalized into a list of SingleUserRanking entries. The list is filled
 * only in the constructor and exposed read-only. toJsonObject and toJsonString write it back
 * through helpers of the base class.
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

class ContactsRanking extends BaseJsonObject
    implements Jsonable {

    private final List<SingleUserRanking> applicationUserRankings = new ArrayList<SingleUserRanking>();

    ContactsRanking(JSONObject json) throws JSONException {
        // An absent key leaves the list empty rather than failing.
        Object object = getObjectValue(json, "applicationUserRankings");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                SingleUserRanking singleUserRanking = new SingleUserRanking(jsonObject);
                applicationUserRankings.add(singleUserRanking);
            }
            else {
                // Anything that is not a single object is taken to be an array, and its elements
                // are added in array order.
                JSONArray jsonArray = (JSONArray)object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SingleUserRanking singleUserRanking = new SingleUserRanking(jsonObject);
                    applicationUserRankings.add(singleUserRanking);
                }
            }
        }
    }

    public List<SingleUserRanking> getApplicationUserRankings() {
        // Callers get a read-only view, so add or remove on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(applicationUserRankings);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeList(json, "applicationUserRankings", applicationUserRankings);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // With no rankings the key is left out and the result is just {}.
        if (!applicationUserRankings.isEmpty()) {
            sb.append("\"applicationUserRankings\":");
            sb.append(jsonCollectionStr(applicationUserRankings, true));
        }
        sb.append("}");
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "ContactsRanking{" +
            "applicationUserRankings=" + applicationUserRankings +
            '}';
    }
}
