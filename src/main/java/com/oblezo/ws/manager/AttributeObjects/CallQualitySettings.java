package com.oblezo.ws.manager.AttributeObjects;

/**
 * Call quality monitoring settings read from the CMS attributes (see
 * CmsAttributeWrapper.getCallQualitySettings); ints are -1 and the array null when not configured.
 */
public class CallQualitySettings {

    /**
     * A new instance holds false, 0 and null. The -1 values appear only once the setters are
     * called with them.
     */
    private boolean enableCallQualitySettings;
    /**
     * qosIntervalSec and packetLossLevels have setters but no getters in this class.
     */
    private int qosIntervalSec;
    /**
     * The field and its accessors use the spelling treshold.
     */
    private int treshold;
    private int messageIntervalSec;
    private int[] packetLossLevels;
    private int callHandoverRetries;
    private int callHandoverThreshold;
    private int callHandoverResetNr;

    public boolean isEnableCallQualitySettings() {
        return enableCallQualitySettings;
    }

    public void setEnableCallQualitySettings(boolean enableCallQualitySettings) {
        this.enableCallQualitySettings = enableCallQualitySettings;
    }

    public void setQosIntervalSec(int qosIntervalSec) {
        this.qosIntervalSec = qosIntervalSec;
    }

    public int getTreshold() {
        return treshold;
    }

    public void setTreshold(int treshold) {
        this.treshold = treshold;
    }

    public int getMessageIntervalSec() {
        return messageIntervalSec;
    }

    public void setMessageIntervalSec(int messageIntervalSec) {
        this.messageIntervalSec = messageIntervalSec;
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show here.
     */
    public void setPacketLossLevels(int[] packetLossLevels) {
        this.packetLossLevels = packetLossLevels;
    }

    public int getCallHandoverRetries() {
        return callHandoverRetries;
    }

    public void setCallHandoverRetries(int callHandoverRetries) {
        this.callHandoverRetries = callHandoverRetries;
    }

    public int getCallHandoverThreshold() {
        return callHandoverThreshold;
    }

    public void setCallHandoverThreshold(int callHandoverThreshold) {
        this.callHandoverThreshold = callHandoverThreshold;
    }

    public int getCallHandoverResetNr() {
        return callHandoverResetNr;
    }

    public void setCallHandoverResetNr(int callHandoverResetNr) {
        this.callHandoverResetNr = callHandoverResetNr;
    }
}
