/*
 * A packet extension for the delayed-delivery element: it reads the "stamp" attribute and keeps it
 * as a Date. It also offers a static XEP-0082 date parser that the group-chat listener reuses for
 * message timestamps.
 */
package com.oblezo.android.engine.xmpp;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

public class XmppTimeStampExtension implements PacketExtension {

	private Date date;
	
	public XmppTimeStampExtension(XmlPullParser parser) {
		// Read with an empty namespace, so only an unprefixed "stamp" attribute is found.
		String dateStr = parser.getAttributeValue("", "stamp");
		date = parse(dateStr);
	}
	
	@Override
	public String getNamespace() {
		return "urn:xmpp:delay";
	}

	@Override
	public String getElementName() {
		return "delay";
	}

	@Override
	public CharSequence toXML() {
		return null;
	}
	
	/**
	 * Milliseconds since the epoch, or 0 when the stamp was missing or could not be parsed.
	 */
	public long getTime() {
		if (date != null) {
			return date.getTime();
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns null instead of throwing when the text is not a valid XEP-0082 date, and logs the
	 * parse error.
	 */
	public static Date parse(String dateStr) {
		Date date = null;
		try {
			date = XmppDateTime.parseXEP0082Date(dateStr);
		} catch (ParseException e) {
			Log.e("XmppTimeStampExtension", "error", e);
		}
		return date;
	}

}
