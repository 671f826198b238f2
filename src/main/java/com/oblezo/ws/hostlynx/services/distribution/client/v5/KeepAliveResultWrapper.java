package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

/**
 * Keep-alive reply of the version 5 distribution service.
 */
public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {
}
