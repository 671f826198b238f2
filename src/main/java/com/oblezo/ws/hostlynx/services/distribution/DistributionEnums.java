package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the distribution service, sent and read by their constant names.
 */
public class DistributionEnums {

    /**
     * valueOf throws IllegalArgumentException for a name not listed here, so server and client
     * constants must match.
     */
    public enum ContentPageType {
        HELP,
        ABOUT
    }

    public enum DtmfSendMode {
        RTP_INBAND,
        RTP_OUTOFBAND,
        SIP
    }

    public enum ConnectionPolicy {
        USER_CONTROLLED,
        WIFI_ONLY
    }

    public enum AutoStartupMode {
        ENABLED,
        DISABLED,
        USER_CONTROLLED
    }

    public enum FeatureTransportTypes {
        SIP,
        WEBSERVICES
    }
}
