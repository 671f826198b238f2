package com.oblezo.ws.hostlynx.services.commons.cos;

/**
 * The distribution user's class of service; here only how each account field is shown to the
 * user.
 */
public class DistributionUserCOS {

    /**
     * Sent and read by constant name, so renaming a constant breaks parsing.
     */
    public enum FieldVisibilityStatus {
        READ_WRITE,
        READ_ONLY,
        READ_ONLY_HIDDEN
    }
}
