package com.oblezo.sip.stack.transaction;

/**
 * What last happened to a server transaction.
 */
public enum ServerSubstate {
	RECEIVE_REQUEST, SEND_1xx, SEND_OK, SEND_NON_OK, SEND_NON_OK_ACK_RECV, SEND_407, SEND_407_ACK_RECV,
	ACK_TIMEOUT, RESPONSE_DID_NOT_SEND, TRANSPORT_ERROR
}
