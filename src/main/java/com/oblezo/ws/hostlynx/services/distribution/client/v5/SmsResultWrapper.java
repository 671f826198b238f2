package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

/**
 * SMS reply of the version 5 distribution service.
 */
public class SmsResultWrapper extends BSmsResultWrapper {
}
