package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server's acknowledgement that it took a message: an empty ack element in a message that
 * carries the id of the message it confirms.
 */
public class AckMessageExtention implements PacketExtension {

	public AckMessageExtention(XmlPullParser parser) {
	}

	@Override
	public String getElementName() {
		// Element name and namespace must match the provider registered in XMPPAdapter, or
		// incoming acks are not parsed into this class.
		return "ack";
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:ack";
	}

	@Override
	public String toXML() {
		return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
	}
}
