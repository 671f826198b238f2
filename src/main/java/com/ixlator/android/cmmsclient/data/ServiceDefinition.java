/*
 * Pairs a service type string with a map of string attributes held by the inherited attribute
 * support, built either from a type and a map or from a JSON object. The JSON constructor reads
 * serviceType before the attribute member. Every writer outputs serviceType first and the
 * attributes after it, and toJsonString escapes every "/" as "\/".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for managing the attributes of a service.
 * A service bears functionality expressed as attributes expressed as key-value pairs
 */
class ServiceDefinition extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String serviceType;

    ServiceDefinition(String serviceType, Map<String,String> attributes) {
        super("attributes");
        this.serviceType = serviceType;
        // The parameter named attributes shadows the inherited field, so this.attributes is needed
        // to reach the field; the entries are copied in, and a null map throws
        // NullPointerException.
        this.attributes.putAll(attributes);
    }

    ServiceDefinition( JSONObject json ) throws JSONException {
        super("attributes");
        this.serviceType = getJsonStringValue(json, "serviceType");
        readAttributes(json);
    }

    String getServiceType() { return serviceType; }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("serviceType", serviceType);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"serviceType\":\"").append(serviceType).append("\"");
        attributesToJsonString(sb);
        sb.append("}");
        return (sb.toString().replace("/", "\\/"));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServiceDefinition");
        sb.append("{serviceType='").append(serviceType).append('\'');
        sb.append(", ").append(attributesKey).append("=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
