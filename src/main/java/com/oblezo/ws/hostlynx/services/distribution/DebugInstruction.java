package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations of the server's debug (log upload) instruction.
 */
public class DebugInstruction {

    public enum DebugUploadTriggerType {
        EVENT,
        TIME,
        SIZE
    }

    public enum DebugTriggerEvent {
        CALL,
        MANUAL
    }

    /**
     * Declared from TRACE to ERROR; ordinal and compareTo follow this order, so keep it.
     */
    public enum DebugLevel {
        DL_TRACE,
        DL_DEBUG,
        DL_ACTION,
        DL_WARN,
        DL_ERROR
    }
}
