package com.oblezo.miniphone;

/**
 * A location object (PIDF-LO document) and the address part of the Content-ID under which it is
 * sent and referenced by the Geolocation header.
 */
public class GeolocationData
{
	private final String pidfLo;
	private final String contentId;

	/**
	 * contentId is given without angle brackets; they are added for the Content-ID header and the
	 * cid: URI.
	 */
	public GeolocationData(String pidfLo, String contentId)
	{
		this.pidfLo = pidfLo;
		this.contentId = contentId;
	}

	public String getPidfLo()
	{
		return pidfLo;
	}

	public String getContentId()
	{
		return contentId;
	}
}
