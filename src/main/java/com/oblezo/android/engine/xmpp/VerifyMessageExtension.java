package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Delivery receipt: a request element in a sent message, or a received element carrying the id of
 * the message that arrived.
 */
public class VerifyMessageExtension implements PacketExtension {

	private final boolean request;
	private String id;

	public VerifyMessageExtension(boolean request) {
		this.request = request;
	}

	/**
	 * The parser must be on the request or received start tag.
	 */
	public VerifyMessageExtension(XmlPullParser parser) {
		// Any element name other than request is taken as received.
		request = "request".equals(parser.getName());
		// Null when the element has no id attribute; toXML then writes no id.
		id = parser.getAttributeValue("", "id");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getElementName() {
		return request ? "request" : "received";
	}

	@Override
	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
		if (id != null) {
			// The id is escaped so quotes or angle brackets in it cannot break the attribute.
			xml.append(" id=\"").append(StringUtils.escapeForXML(id)).append("\"");
		}
		xml.append("/>");
		return xml.toString();
	}
}
