/*
 * Describes one allocated resource read from a JSON object: its type, an IP address and port, a
 * protocol and an expiration value, plus any extra attributes kept by the inherited attribute
 * helpers. Instances are built only from JSON and have no setters, so each field keeps its parsed
 * value. toJsonObject, toJsonString and toString write the same fields back, with the attributes
 * last.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about a single resource allocation: resource type, address, port,
 * protocol and expiration of the allocation.
 */
class ResourceAllocation extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String resourceType;
    private final String ip;
    private final int port;
    /**
     * Read with getJsonLongValue rather than the int helper, so values beyond the int range are
     * kept.
     */
    private final long allocationExpiration;
    private final String protocol;

    ResourceAllocation( JSONObject json ) throws JSONException {
        // Names the JSON member that readAttributes, writeAttributes and toString use for the
        // extra attributes; readAttributes runs after the fixed fields are read.
        super("attributes");
        this.resourceType = getJsonStringValue(json, "resourceType");
        this.ip = getJsonStringValue(json, "ip");
        this.port = getJsonIntValue(json, "port");
        this.allocationExpiration = getJsonLongValue(json, "allocationExpiration");
        this.protocol = getJsonStringValue(json, "protocol");
        readAttributes(json);
    }

    String getResourceType() { return resourceType; }

    String getIp() {
        return ip;
    }

    int getPort() {
        return port;
    }

    long getAllocationExpiration() {
        return allocationExpiration;
    }

    String getProtocol() {
        return protocol;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("resourceType", resourceType);
        json.put("ip", ip);
        json.put("port", port);
        json.put("allocationExpiration", allocationExpiration);
        json.put("protocol", protocol);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"resourceType\":\"").append(resourceType).append("\",");
        sb.append("\"ip\":\"").append(ip).append("\",");
        sb.append("\"port\":\"").append(port).append("\",");
        sb.append("\"allocationExpiration\":\"").append(allocationExpiration).append("\",");
        sb.append("\"protocol\":\"").append(protocol).append("\"");
        attributesToJsonString(sb);
        sb.append("}");
        // Escapes every "/" in the assembled text as "\/", attribute part included.
        return (sb.toString().replace("/", "\\/"));
    }

    @Override
    public String toString() {
        // resourceType prints without quotes, while ip and protocol are quoted; the attributes
        // print in their map's toString form.
        StringBuilder sb = new StringBuilder();
        sb.append("ResourceAllocation");
        sb.append("{resourceType=").append(resourceType);
        sb.append(", ip='").append(ip).append('\'');
        sb.append(", port=").append(port);
        sb.append(", allocationExpiration=").append(allocationExpiration);
        sb.append(", protocol='").append(protocol).append('\'');
        sb.append(", ").append(attributesKey).append("=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
