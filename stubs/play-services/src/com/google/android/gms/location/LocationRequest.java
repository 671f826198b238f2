/* Stand-in for Google Play services (not available here): answers as a device without Play services. Only the members the app calls. */
package com.google.android.gms.location;


public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private long interval;
	private long fastestInterval;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/**
	 * No range check here; Play services rejects unknown priorities.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
