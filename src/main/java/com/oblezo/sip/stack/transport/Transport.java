package com.oblezo.sip.stack.transport;

/**
 * SIP transport protocols of the stack.
 */
public enum Transport {
	UDP, TCP, TLS, WS, WSS
}
