/*
 * Holds and converts the body of one SDP media line: a media type, a port with an optional port
 * count, a transport and a list of format tokens. scan parses the text form into the fields,
 * toString writes them back, and check verifies the three fields required before use. A value of
 * -1 marks the port and the port count as unset.
 */
package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class MediaAnnouncement implements Cloneable {
	String mediaType;
	int port;
	/**
	 * A value of -1 means no count, and toString then omits the slash and count.
	 */
	int numberOfPorts;
	String transport;
	ArrayList<String> formats;

	public MediaAnnouncement() {
		port = -1;
		numberOfPorts = -1;
		formats = new ArrayList<String>();
	}

	/**
	 * Formats may be null, in which case addFormats adds nothing. The values are stored as given,
	 * without range checks.
	 */
	public MediaAnnouncement(String mediaType,
							 int port,
							 int    numberOfPorts,
							 String transport,
							 String[] formats)
	{
		this();

		setMediaType(mediaType);
		setPort(port);
		setPortNumber(numberOfPorts);
		setTransport(transport);
		addFormats(formats);
	}

	public MediaAnnouncement(String mediaType,
							 int port,
							 String transport)
	{
		this(mediaType, port, -1, transport, null);
	}
	
	public MediaAnnouncement(String mediaType,
							 int port, int    numberOfPorts,
							 String transport)
	{
		this(mediaType, port, numberOfPorts, transport, null);
	}

	public MediaAnnouncement(String mediaType,
							 int port,
							 String transport,
							 String[] formats)
	{
		this(mediaType, port, -1, transport, formats);
	}

	/**
	 * Copies the format list so that the clone can add or clear formats independently of this
	 * object; the format strings themselves are shared.
	 */
	public Object clone () throws CloneNotSupportedException{
		MediaAnnouncement newObject = (MediaAnnouncement)super.clone();
		newObject.formats = (ArrayList) formats.clone();
		return newObject;
	}

	public void check() throws SDPException {
		if (mediaType == null)
		{
			throw new SDPException("MediaAnnouncement: mediaType isn't defined");
		}
		if (port == -1) {
			throw new SDPException("MediaAnnouncement: port isn't defined");
		}
		if (transport == null) {
			throw new SDPException("MediaAnnouncement: transport isn't defined");
		}
	}

	public void clear() {
		mediaType = null;
		port = -1;
		numberOfPorts = -1;
		transport = null;
		formats.clear();
	}

	/**
	 * Example: audio 49170/2 RTP/AVP 0 8 gives mediaType audio, port 49170, numberOfPorts 2,
	 * transport RTP/AVP and formats 0 and 8. The tokenizer collapses runs of spaces. On error the
	 * object stays partly filled, because fields are set one by one after clear.
	 */
	public void scan(String s) throws SDPException {
		clear();

		StringTokenizer st = new StringTokenizer(s, " ", false);

		// Media type, port and transport are required and formats are optional, so three tokens is
		// the minimum.
		if (st.countTokens() < 3) {
			throw new SDPException("MediaAnnouncement: wrong tokens number in string:\n" + s);
		}

		setMediaType(st.nextToken());

		String portToken = st.nextToken();
		String sPort, sPortNumber = null;
		int ixSlash = portToken.indexOf('/');
		if (ixSlash == -1) {
			sPort = portToken;
		} else {
			sPort = portToken.substring(0, ixSlash);
			sPortNumber = portToken.substring(ixSlash+1);
		}
		try {
			setPort(Integer.parseInt(sPort));
			// Negative values are routed into the same SDPException as non-numeric text. An empty
			// count after a slash, as in 5000/, also fails to parse.
			if (getPort() < 0) {
				throw new NumberFormatException();
			}

			if (sPortNumber != null) {
				setPortNumber(Integer.parseInt(sPortNumber));
				if (getPortNumber() < 0) {
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException ex) {
			throw new SDPException("MediaAnnouncement: wrong port number format in string:\n" + s);
		}

		setTransport(st.nextToken());

		while (st.hasMoreTokens()) {
			addFormat(st.nextToken());
		}
	}

	/**
	 * Reverses scan, so the example line parses and prints back the same. A field that was never
	 * set prints as null instead of failing.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(mediaType);
		sb.append(' ');
		sb.append(port);
		if (numberOfPorts != -1) {
			sb.append('/');
			sb.append(numberOfPorts);
		}
		sb.append(' ');
		sb.append(transport);
		int m = getFormatsNumber();
		for (int i = 0; i < m; i++) {
			sb.append(' ');
			sb.append(getFormat(i));
		}
		return sb.toString();
	}

	/*
	 * Getters
	 */
	public String getMediaType() {
		return mediaType;
	}

	public int getPort() {
		return port;
	}

	public int getPortNumber() {
		return numberOfPorts;
	}

	public String getTransport() {
		return transport;
	}

	public int getFormatsNumber() {
		return formats.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for ix outside 0 to getFormatsNumber() - 1.
	 */
	public String getFormat(int ix) {
		return formats.get(ix);
	}

	/*
	 * Setters
	 */
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPortNumber(int numberOfPorts) {
		this.numberOfPorts = numberOfPorts;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public void addFormat(String format) {
		formats.add(format);
	}

	public void addFormats(String[] formats) {
		if (formats != null) {
			for (int i = 0; i < formats.length; i++) {
				addFormat(formats[i]);
			}
		}
	}

	public void clearFormats() {
		formats.clear();
	}
}
