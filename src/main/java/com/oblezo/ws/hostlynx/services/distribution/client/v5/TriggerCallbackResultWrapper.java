package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;

/**
 * Callback reply of the version 5 distribution service.
 */
public class TriggerCallbackResultWrapper extends BTriggerCallbackResultWrapper {
}
