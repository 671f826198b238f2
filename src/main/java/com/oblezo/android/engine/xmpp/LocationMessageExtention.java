/*
 * Encodes a shared location as one self-closing ac-location element whose name, latitude and
 * longitude are attributes, and reads the same attributes back from a pull parser positioned on
 * that element. getContentSharingMessageDetails converts it into the content-sharing form, joining
 * the coordinates as latitude@longitude and placing the name in the access token slot, so location
 * messages share the same downstream handling.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class LocationMessageExtention  implements PacketExtension{

	private final String name;
	private final double latitude;
	private final double longitude;
	
	public LocationMessageExtention(String name, double latitude, double longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Expects at least two entries, with latitude at index 0 and longitude at index 1, the same
	 * layout that ContentSharingMessageDetails.getLocation returns.
	 */
	public LocationMessageExtention(double[] location) {
		name = "";
		latitude = location[0];
		longitude = location[1];
	}
	public LocationMessageExtention(double latitude, double longitude) {
		name = "";
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	
	public LocationMessageExtention(XmlPullParser parser) {
		name = parser.getAttributeValue("", "name");
		// Double.parseDouble throws on a missing or non-numeric attribute, so construction fails
		// instead of using a default coordinate.
		latitude = Double.parseDouble(parser.getAttributeValue("", "latitude"));
		longitude = Double.parseDouble(parser.getAttributeValue("", "longitude"));
	}
	
	public ContentSharingMessage.ContentSharingMessageDetails getContentSharingMessageDetails() {
		return new ContentSharingMessage.ContentSharingMessageDetails(latitude + "@" + longitude, name, ContentType.LOCATION);
	}
	
	@Override
	public String getElementName() {
		return "ac-location";
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:location";
	}

	@Override
	public String toXML() {
		// Only the name is escaped; the coordinates are written with Java's default double
		// formatting.
		return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" " + "name" + "=\"" + StringUtils.escapeForXML(String.valueOf(name)) + "\" "
				+ "latitude" + "=\"" + latitude + "\" " + 
				"longitude" + "=\"" + longitude + "\""
				+ " />";
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
