package com.oblezo.ws.manager;

import java.util.UUID;

/**
 * Makes a device identifier for devices that report no IMEI.
 */
public class DeviceIdGenerator {

    /**
     * A new random identifier, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e".
     */
    public static String generateDeviceID() {
        // Each call returns a new random value, so the caller must store it to keep the identifier
        // stable.
        return UUID.randomUUID().toString();
    }
}
