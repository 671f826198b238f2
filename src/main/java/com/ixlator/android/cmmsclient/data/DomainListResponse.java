/*
 * Parses a domain-list reply made of a request id, attributes handled by the base class, and a
 * domains value that may be one object or an array. An array is first reordered by each entry's
 * priority string and then turned into DomainListObject entries in that order. As a result,
 * getDomainListObjects returns domains sorted by priority. The serialized forms carry the request
 * id and attributes but not the domains.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String requestId;
    private List<DomainListObject>  domainListObjects = new ArrayList<DomainListObject>();



    DomainListResponse(JSONObject json) throws JSONException {
        super("attributes");
        requestId = getJsonStringValue(json, "requestId");
        readAttributes(json);

        Object object = getObjectValue(json, "domains");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                DomainListObject domainListObject = new DomainListObject(jsonObject);
                domainListObjects.add(domainListObject);
            }
            else {
                JSONArray jsonArray = (JSONArray)object;
                // Sorting happens before parsing, so the list keeps the sorted order; a single
                // object needs no sort.
                jsonArray = sortJsonArrayByPriority(jsonArray);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DomainListObject domainListObject = new DomainListObject(jsonObject);
                    domainListObjects.add(domainListObject);
                }
            }

        }
    }


    /**
     * Copies the array into a list, sorts it and returns a new JSONArray, leaving the argument
     * unchanged. Each comparison parses both entries into DomainListObject just to read their
     * priority, so a missing priority counts as "1". Priorities compare as strings, so "2", "10",
     * "1" sort to "1", "10", "2". Collections.sort is stable, so entries with equal priority keep
     * their original order.
     */
    public static JSONArray sortJsonArrayByPriority(JSONArray array) throws JSONException {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsons.add(array.getJSONObject(i));
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                String lid = null, rid = null;
                try {
                    lid = new DomainListObject(lhs).getDomainPriority();
                    rid = new DomainListObject(rhs).getDomainPriority();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return lid.compareTo(rid);
            }
        });

        return new JSONArray(jsons);
    }





    String getRequestId() {
        return requestId;
    }

    public List<DomainListObject> getDomainListObjects() {
        // Returns the live list, not a copy, so caller changes show up here.
        return domainListObjects;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestId", requestId);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"requestId\":\"").append(requestId).append("\"");
        attributesToJsonString(sb);
        sb.append("}");
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DomainListResponse");
        sb.append("{requestId='").append(requestId).append('\'');
        sb.append(", ").append(attributesKey).append("=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
