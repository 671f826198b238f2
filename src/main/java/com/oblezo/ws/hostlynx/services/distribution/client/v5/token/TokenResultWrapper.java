package com.oblezo.ws.hostlynx.services.distribution.client.v5.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

/**
 * Token reply of the version 5 distribution service.
 */
public class TokenResultWrapper extends BTokenResultWrapper {
}
