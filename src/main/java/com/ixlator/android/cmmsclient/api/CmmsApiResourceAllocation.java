package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A server resource allocated to the user (SBC, IM, STUN, content sharing): address, port,
 * protocol, expiration and extra attributes, which are copied from the constructor argument.
 */
public class CmmsApiResourceAllocation extends BaseCmmsObject {

    private final String resourceType;
    /**
     * Address and protocol stay strings. Nothing here resolves or checks them.
     */
    private final String ip;
    private final int port;
    /**
     * A bare long, with no unit fixed here.
     */
    private final long allocationExpiration;
    private final String protocol;
    private final Map<String, String> attributes = new HashMap<>();

    public CmmsApiResourceAllocation(String resourceType, String ip, int port, long allocationExpiration,
                                     String protocol, Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.ip = ip;
        this.port = port;
        this.allocationExpiration = allocationExpiration;
        this.protocol = protocol;
        // A null map throws here. The copy ignores later changes to the caller's map.
        this.attributes.putAll(attributes);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public long getAllocationExpiration() {
        return allocationExpiration;
    }

    public String getProtocol() {
        return protocol;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
