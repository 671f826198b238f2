package com.ixlator.android.cmmsclient.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reply to a validation request: the request id that signup must send back, and the attributes
 * the server added, such as the validation type.
 */
public class CmmsApiPhoneValidationResponse extends BaseCmmsObject {

    /**
     * Attribute the server sets to "true" when the number already belongs to a user, so the
     * signup that follows moves that user to this device.
     */
    private static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";

    private final String requestId;
    private final Map<String, String> attributes = new HashMap<>();

    public CmmsApiPhoneValidationResponse(String requestId, Map<String, String> attributes) {
        this.requestId = requestId;
        // A null map throws here. Copying keeps the caller's later changes out.
        this.attributes.putAll(attributes);
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public boolean isAlreadyInstalled() {
        // The literal leads, so a missing attribute gives false rather than throwing. "true"
        // counts in any case.
        return "true".equalsIgnoreCase(attributes.get(ALREADY_INSTALLED));
    }
}
