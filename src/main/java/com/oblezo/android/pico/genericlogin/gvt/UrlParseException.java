package com.oblezo.android.pico.genericlogin.gvt;

/**
 * Thrown when a portal redirect url cannot be split into its OAuth parts.
 */
public class UrlParseException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
