package com.oblezo.android.pico.ringleader;

/**
 * One entry of the ring leader list: a group or a single account.
 */
public interface RingLeaderRow {

	public String getName();

	/**
	 * Held as a String, so leading zeros are kept as given.
	 */
	public String getExtension();

	public boolean isActive();
}
