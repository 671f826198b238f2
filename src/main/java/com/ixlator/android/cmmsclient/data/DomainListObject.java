/*
 * Models one entry of a domain list. The JSON constructor reads name, id and priority each on its
 * own, so one missing field does not stop the others. It then walks the attributes value, which is
 * one object or an array, and routes each type/value pair through DomainListType to set country
 * name, country code or visibility. The other constructors and the setters fill the same fields
 * directly. DomainListResponse builds these objects both to sort domains and to keep them.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListObject extends BaseJsonObject implements Jsonable {
    private String  domainName;
    private String  domainId;
    private String  domainPriority;
    private String  countryName;
    private String  countryCode;
    private boolean visible;

    public DomainListObject() {
    }

    public DomainListObject(String domainName, String domainId, String countryName, String countryCode, boolean visible) {
        this.domainName = domainName;
        this.domainId = domainId;
        this.domainPriority = domainPriority;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.visible = visible;
    }

    public DomainListObject(JSONObject json) throws JSONException {

        try{
            // The exception is swallowed, so a missing domainName or domainId just leaves that
            // field null.
            domainName = json.getString("domainName");
        }catch(Exception e){

        }

        try{
            domainId = json.getString("domainId");
        }catch(Exception e){

        }

        try{
            domainPriority = json.getString("priority");
        }catch(Exception e){
            // Priority defaults to the string "1" when absent; DomainListResponse sorts on this
            // string.
            domainPriority = "1";
        }

        Object object = getObjectValue(json, "attributes");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                updateValueByType(jsonObject);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    updateValueByType(jsonObject);
                }
            }
        }
    }

    /**
     * Pairs lacking type or value are skipped. Unknown types map to OTHER, which has no case in
     * the switch, so they change nothing. A later pair of the same type overwrites an earlier one.
     */
    private void updateValueByType(JSONObject jsonObject) {
        String type;
        String value;
        try {
            type = jsonObject.getString("type");
            value = jsonObject.getString("value");
        } catch (JSONException e) {
            return;
        }
        final DomainListType domainListType = DomainListType.findValue(type);
        switch (domainListType) {
            case TYPE_COUNTRY_NAME:
                countryName = value;
                break;
            case TYPE_COUNTRY_CODE:
                countryCode = value;
                break;
            case TYPE_CLIENT_VISIBLE:
                // Any value other than "true" in some letter case, such as "yes" or "1", sets
                // visible false. With no such attribute, visible keeps its default of false.
                visible = value == null || value.toLowerCase().equals("true");
                break;
        }
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setdomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainPriority() {
        return domainPriority;
    }

    public void setDomainPriority(String domainPriority) {
        this.domainPriority = domainPriority;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

    /**
     * Maps the attribute type strings found in domain JSON to the fields they set.
     */
    private static enum DomainListType {

        TYPE_COUNTRY_NAME("com.ixlator.domain.country.name"),
        TYPE_COUNTRY_CODE("com.ixlator.domain.country.code"),
        TYPE_CLIENT_VISIBLE("com.ixlator.domain.client.visible"),
        /**
         * The empty string gives findValue its fallback; a type of "" also matches OTHER directly.
         */
        OTHER("");


        private final String value;

        private DomainListType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Compares case-insensitively and returns the first match, so
         * "COM.IXLATOR.DOMAIN.COUNTRY.CODE" gives TYPE_COUNTRY_CODE. When nothing matches it
         * returns OTHER.
         */
        public static DomainListType findValue(String value) {
            for (DomainListType domainListType : values()) {
                if (domainListType.value.toLowerCase().equals(value.toLowerCase())) {
                    return domainListType;
                }
            }
            return OTHER;
        }
    }


}
