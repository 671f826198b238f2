/*
 * Carries a reference to shared content as an out-of-band XML extension and reads it back from a
 * pull parser. The reference holds a content id, an access token and a content type. The nested
 * details class holds these values and derives the type from description text: a vCard marker, an
 * '@' for a latitude@longitude location, or else the content id's extension. toXML writes
 * contentId, accessToken and desc children. The parser constructor runs parse, which creates the
 * details on the opening x tag and fills them from each child's end tag, then falls back to the
 * extension-based type.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentSharingMessage implements PacketExtension {
	/**
	 * Child element names that toXML writes and parse matches case-insensitively.
	 */
	private static final String contentIdKey = "contentId";
	private static final String accessTokenKey = "accessToken";
	private static final String descriptionKey = "desc";
	private ContentSharingMessageDetails contentSharingMessageDetails;
	
	
	public ContentSharingMessageDetails getContentSharingMessageDetails() {
		return contentSharingMessageDetails;
	}


	/**
	 * Holds one shared item; location and vcard are filled only by setDescription or parse, never
	 * by the ContentType constructor.
	 */
	public static class ContentSharingMessageDetails {
		//note: in case of location the contentID will serve as the location itself
		//note: in case of vcard the contentId will be empty
		private String contentId;
		private String accessToken;
		private ContentType description;
		public long recordId;
		private String vcard;
	
		
		public ContentSharingMessageDetails(String contentId,String accessToken, ContentType description) {
			this.contentId = contentId;
			this.accessToken = accessToken;
			this.description = description;
		}
		
		public ContentSharingMessageDetails(String contentId,String accessToken, String description) {
			this.contentId = contentId;
			this.accessToken = accessToken;
			// contentId is assigned before this call because setDescription may derive the type
			// from the content id's extension.
			setDescription(description);
		}
		
		public ContentSharingMessageDetails() {
			
		}

		public String getContentId() {
			return contentId;
		}
		
		public String getAccessToken() {
			return accessToken;
		}
		
		public ContentType getDescription() {
			return description;
		}
		public void setContentId(String contentId) {
			this.contentId = contentId;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setDescription(ContentType description) {
			this.description = description;
		}
		
		/**
		 * Chooses the type in this order: text containing BEGIN:VCARD becomes VCARD and is kept as
		 * the vcard body; otherwise text containing '@' becomes LOCATION and is kept as the
		 * location string; otherwise, or when null, the type comes from contentId's extension.
		 */
		public void setDescription(String description) {
			if(description == null) {
				this.description = ContentType.extToContentType(contentId);
			}else {
				if (description.contains("BEGIN:VCARD")) {//vCard
					this.description = ContentType.VCARD;
					vcard = description;
				}else if(description.contains("@")) {//asume location
					location = description;
					this.description = ContentType.LOCATION;
				}else{
					this.description = ContentType.extToContentType(contentId);
				}
			}
		}
		
		private String location;
		public double [] getLocation() {
			double[] loc = new double[2];
			if (location != null) {
				String[] locStr = location.split("@");
				if (locStr.length == 2) {
					try {
						loc[0] = Double.parseDouble(locStr[0]);
						loc[1] = Double.parseDouble(locStr[1]);
					} catch (Throwable t) {
					}
				}
			}
			return loc;
		}
		
		public String getLocationStr () {
			return location;
		}
		public String getVcard() {
			return vcard;
		}
		
	}
	
	public ContentSharingMessage(ContentSharingMessageDetails contentSharingMessageDetails) {
		this.contentSharingMessageDetails = contentSharingMessageDetails;
	}

	public ContentSharingMessage(XmlPullParser parser) {
		parse(parser);
		// parse leaves the description null when neither a desc element nor a contentId set it, so
		// the type is derived from the content id here.
		if(contentSharingMessageDetails.description == null) {
			contentSharingMessageDetails.description = ContentType.extToContentType(contentSharingMessageDetails.contentId);
		}
	}
		
	
	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:oob";
	}

	@Override
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");
		xml.append("<" + contentIdKey + ">" + escape(contentSharingMessageDetails.contentId) + "</" + contentIdKey + ">");
		xml.append("<" + accessTokenKey + ">" + escape(contentSharingMessageDetails.accessToken) + "</" + accessTokenKey + ">");
		// For a location, desc carries the latitude@longitude text instead of the type, so parse
		// on the receiving side sees the '@' and restores LOCATION with its coordinates.
		if(contentSharingMessageDetails.description == ContentType.LOCATION) {
			xml.append("<" + descriptionKey + ">" + escape(contentSharingMessageDetails.location) + "</" + descriptionKey + ">");
		}else {
			// Other types are written through their toString; parse reads this text back through
			// ContentType.StringToContentType.
			xml.append("<" + descriptionKey + ">" + escape(contentSharingMessageDetails.description) + "</" + descriptionKey + ">");
		}
		xml.append("</" + getElementName() + ">");
		return xml.toString();
	}
	
	private static String escape(Object value) {
		return StringUtils.escapeForXML(String.valueOf(value)).toString();
	}
	
	public String getContentId (){
		return contentSharingMessageDetails.contentId;
	}
	
	public String getAccessToken() {
		return contentSharingMessageDetails.accessToken;
	}
	
	public ContentType getDescription() {
		return contentSharingMessageDetails.description;
	}
	
	/**
	 * Walks events until the closing x tag or the end of the document. The latest text is kept in
	 * value and assigned to whichever field the next end tag names, so each child's text must be
	 * its only content. The parser must start at or before the x start tag, because the details
	 * object is created only there.
	 */
	private void parse(XmlPullParser parser) {
		int eventType;
		String name;
		String value = null;
		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				name = parser.getName();
				switch (eventType) {
				case XmlPullParser.TEXT: {
					value = parser.getText();
					break;
				}
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase(getElementName())) {
						contentSharingMessageDetails = new ContentSharingMessageDetails();
					}
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(contentIdKey)) {
						// A contentId that arrives before desc gives a provisional type from its
						// extension; a later desc element replaces it.
						contentSharingMessageDetails.contentId = value;
						//maybe assume type but still we can override this by descriptionKey
						if (contentSharingMessageDetails.description == null) {
							contentSharingMessageDetails.description = ContentType.extToContentType(value);
						}
					} else if (name.equalsIgnoreCase(accessTokenKey)) {
						contentSharingMessageDetails.accessToken = value;
					} else if (name.equalsIgnoreCase(descriptionKey)) {
						// An '@' in desc marks location text, which matches what toXML writes for
						// LOCATION.
						if(value.contains("@")) {
							contentSharingMessageDetails.location = value;
							contentSharingMessageDetails.description = ContentType.LOCATION;
						}else {
							contentSharingMessageDetails.description = ContentType.StringToContentType(value);
						}
					}
					// Returning on the closing x tag leaves the parser positioned on that end tag
					// for the caller.
					if (name.equalsIgnoreCase(getElementName()))
						return;

					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}

	}

}
