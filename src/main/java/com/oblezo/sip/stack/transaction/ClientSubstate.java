package com.oblezo.sip.stack.transaction;

/**
 * What last happened to a client transaction.
 */
public enum ClientSubstate {
	/**
	 * Declaration order fixes ordinal(); reordering changes any code that stores or compares
	 * ordinals.
	 */
	INIT, SEND_REQUEST, RECEIVE_1xx, RECEIVE_OK, RECEIVE_NON_OK, RECEIVE_407, BUILD_ACK_ERROR,
	RESPONSE_TIMEOUT, PROCEEDING_TIMEOUT, TRANSPORT_ERROR
}
