package com.oblezo.android.pico.policy;

/**
 * Thrown when the location service classes are not part of the build. Unchecked: callers do
 * not catch it.
 */
public class LocationServiceNotIncludeException extends RuntimeException {
	/**
	 * Fixed version id; the class adds no fields.
	 */
	private static final long serialVersionUID = 1L;
}
