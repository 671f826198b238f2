package com.oblezo.miniphone;

/**
 * Gives the location sent with a call in geolocation mode (RFC 6442).
 */
public interface GeolocationCallback
{
	/**
	 * May return null or an empty PIDF-LO; the INVITE then goes out without a location.
	 */
	public GeolocationData getGeolocation();
}
