package com.ixlator.android.cmmsclient.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A service of the user (call, chat, video) and its settings as type-value attributes. The
 * attribute map is a copy of the constructor argument, and it is public so callers can walk its
 * keys.
 */
public class CmmsApiServiceDefinition extends BaseCmmsObject {

    private final String serviceType;
    public final Map<String, String> attributes = new HashMap<>();

    public CmmsApiServiceDefinition(String serviceType, Map<String, String> attributes) {
        this.serviceType = serviceType;
        this.attributes.putAll(attributes);
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Gives the live map, unlike the read-only views in the other classes. Changes through it or
     * through the public field alter this definition.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
