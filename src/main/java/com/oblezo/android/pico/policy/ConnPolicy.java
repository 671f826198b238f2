package com.oblezo.android.pico.policy;

/**
 * The connection policy the login result gives the client.
 */
public class ConnPolicy {
}
