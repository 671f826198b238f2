package com.oblezo.sip.stack;

/**
 * Error of the SIP stack.
 */
public class SipException extends Exception {

	public SipException(String message) {
		// Use when the error has no underlying cause.
		super(message);
	}

	/**
	 * Keeps the underlying error as the cause, so its stack trace stays reachable through
	 * getCause.
	 */
	public SipException(String message, Throwable cause) {
		super(message, cause);
	}
}
