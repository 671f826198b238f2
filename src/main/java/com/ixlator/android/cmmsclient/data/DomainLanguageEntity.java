/*
 * Describes one language of a domain, built from a JSON object holding a code, a display name and
 * a flag marking the default language.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainLanguageEntity extends BaseJsonObject implements Jsonable {

    private static final String TAG = "DomainLanguageEntity";

   private String code;
   private String name;
   private boolean defaultLang;

    public DomainLanguageEntity(JSONObject response) throws JSONException{
        // code and name use JSONObject.getString, which throws JSONException when the key is
        // missing, so both are required. defaultLang is read through the base-class helper
        // instead.
        code = response.getString("code");
        name = response.getString("name");
        defaultLang = getJsonBooleanValue(response, "defaultLang");
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(boolean defaultLang) {
        this.defaultLang = defaultLang;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
