/*
 * Parses a domain-languages reply into two lists: plain language strings from domainLanguages, and
 * DomainLanguageEntity objects from languages. Both lists are filled in the constructor and handed
 * out directly, so changes callers make through the getters alter this object. Only the string
 * list takes part in toJsonObject, toJsonString and toString. The entity list is there only for
 * callers to read.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainLanguagesResponse  extends BaseJsonObjectWithAttributes implements Jsonable {

    private static final String TAG = "DomainLanguagesResponse";

    private List<String> domainLanguages = new ArrayList<String>();

    private List<DomainLanguageEntity> domainLanguageEntities = new ArrayList<>();


    DomainLanguagesResponse(JSONObject response) throws JSONException {
        super("attributes");
        // Logs the whole raw response on each construction.
        Log.d(TAG, "response  = " + response.toString());

        JSONArray languageArray = getJsonArrayValue(response, "domainLanguages");

        // A missing domainLanguages array leaves the string list empty; otherwise elements are
        // copied in array order.
        if(languageArray != null ) {
            for (int i = 0; i < languageArray.length(); i++) {
                String langEntry = languageArray.getString(i);
                domainLanguages.add(langEntry);
            }
        }

        Object object = getJsonArrayValue(response, "languages");

        // A null result leaves the entity list empty; a single object gives one entity and an
        // array gives one per element.
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                DomainLanguageEntity domainLanguageEntity = new DomainLanguageEntity(jsonObject);
                domainLanguageEntities.add(domainLanguageEntity);
            }
            else {
                JSONArray jsonArray = (JSONArray)object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DomainLanguageEntity domainLanguageEntity = new DomainLanguageEntity(jsonObject);
                    domainLanguageEntities.add(domainLanguageEntity);
                }
            }

        }

    }

    public List<String> getDomainLanguages() {
        return domainLanguages;
    }

    public void setDomainLanguages(List<String> domainLanguages) {
        // Replaces the list itself, so the caller's list becomes this object's state.
        this.domainLanguages = domainLanguages;
    }

    public List<DomainLanguageEntity> getDomainLanguageEntities(){ return domainLanguageEntities;}

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeListStrEncoded(json, "domainLanguages", domainLanguages);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (!domainLanguages.isEmpty()) {
            sb.append("\"domainLanguages\":");
            // The key is left out entirely when the list is empty, giving {}.
            sb.append(jsonStringCollectionStr(domainLanguages, true, true));
        }
        sb.append("}");
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DomainLanguagesResponse");
        sb.append(", domainLanguages=").append(domainLanguages);
        sb.append('}');
        return sb.toString();
    }
}
