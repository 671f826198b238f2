/*
 * Carries a domain name looked up by MDN together with a set of attributes. The constructor reads
 * both from JSON, and the base class keeps the attributes under the key "attributes".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainByMDNResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    DomainByMDNResponse(JSONObject json) throws JSONException {
        // Must run first: the base class takes "attributes" as its attributes key before
        // readAttributes uses it.
        super("attributes");
        domainName = getJsonStringValue(json, "domainName");
        readAttributes(json);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("domainName", domainName);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Only domainName is written here; attributes appear in toJsonObject but not in this
        // string form.
        sb.append("\"domainName\":\"").append(domainName).append("\"");
        sb.append("}");
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("DomainByMDNResponse");
        sb.append("{domainName='").append(domainName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
