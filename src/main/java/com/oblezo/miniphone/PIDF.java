package com.oblezo.miniphone;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presence Information Data Format (RFC 3863) bodies with one tuple and a basic status.
 */
class PIDF
{
	/**
	 * Accepts any namespace prefix: "<pidf:basic> open </" gives "open". The value may not contain
	 * spaces or '<'.
	 */
	private static final Pattern BASIC = Pattern.compile("<(?:[\\w-]+:)?basic\\s*>\\s*([^<\\s]+)\\s*</");

	/**
	 * @param entity user@host the document is about
	 * @param basic "open" or "closed"
	 */
	static String generate(String entity, String basic)
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:").append(entity).append("\">\r\n");
		// The tuple id is the phone id, so every document of this phone uses the same one.
		sb.append("<tuple id=\"").append(Phone.phoneID).append("\">\r\n");
		sb.append("<status><basic>").append(basic).append("</basic></status>\r\n");
		sb.append("</tuple>\r\n");
		sb.append("</presence>\r\n");
		return sb.toString();
	}

	/**
	 * The basic status of the first tuple, or null if the body has none.
	 */
	static String getBasic(byte[] body) throws UnsupportedEncodingException
	{
		if (body == null)
			return null;
		Matcher m = BASIC.matcher(new String(body, "UTF-8"));
		// Only the first match is read, so with several tuples the first one wins.
		return m.find() ? m.group(1) : null;
	}
}
