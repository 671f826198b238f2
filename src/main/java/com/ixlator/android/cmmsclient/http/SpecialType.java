package com.ixlator.android.cmmsclient.http;

/**
 * Failures raised on the client side, before or instead of an HTTP status; JsonManagerException
 * gives each one its error code and description.
 */
public enum SpecialType {
	/**
	 * Spelling is kept as declared; every reference uses this exact name.
	 */
	INITALIZE_ERROR,
	CONNECTION_TIMEOUT,
	AUTHENTICATE_ERROR,
	NOT_CONNECTED
}
