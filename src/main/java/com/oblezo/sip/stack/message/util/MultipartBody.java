/*
 * Builds and parses a multipart body as raw bytes, keeping its parts as MultipartEntry objects.
 * The boundary is stored twice: the first delimiter has no leading CRLF, the later ones do.
 * getBody writes each part after its delimiter and a CRLF, then closes with the last delimiter
 * plus two dashes. parse walks the same layout back, replacing the list's contents, and both
 * directions share the byte searches indexOf and startsWith.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipartBody {

	static final byte[] CRLF = "\r\n".getBytes();
	
	static final byte[] DASHES = "--".getBytes();

	/**
	 * Parts in output order. getEntries returns this same list, so edits through it change what
	 * getBody writes.
	 */
	List<MultipartEntry> entires = new ArrayList<MultipartEntry>();

	/**includes CRLF*/
	byte[] delimiter;
	byte[] startDelimiter;

	/**@param boundary without prefix two hyphens*/
	public MultipartBody(String boundary, MultipartEntry... entries) {
		// For boundary "xyz", delimiter becomes CRLF--xyz and startDelimiter becomes --xyz.
		delimiter = ("\r\n" + "--" + boundary).getBytes();
		startDelimiter = ("--" + boundary).getBytes();
		for (MultipartEntry e : entries) {
			entires.add(e);
		}
	}
	
	public void add(MultipartEntry entry) {
		entires.add(entry);
	}
	
	public List<MultipartEntry> getEntries() {
		return entires;
	}
	
	/**
	 * With no parts the output is just CRLF--boundary--. An IOException is returned as the body's
	 * text instead of being thrown.
	 */
	public byte[] getBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			boolean start = true;
			for (MultipartEntry part: entires) {
				if (start) {
					start = false;
					out.write(startDelimiter);
				} else {
					out.write(delimiter);
				}
				out.write(CRLF);
				out.write(part.getHeadersAndBody());
			}
			out.write(delimiter);
			out.write(DASHES);
		} catch (IOException e) {
			return e.toString().getBytes();
		}
		return out.toByteArray();
	}
	
	/**
	 * Every delimiter must be followed by CRLF to open a part. A part ends where the next
	 * CRLF-prefixed delimiter starts, so that CRLF belongs to the delimiter, not to the body.
	 * Parsing stops at the first delimiter followed by "--", and bytes before the first delimiter
	 * or after the closing one are ignored.
	 */
	public void parse(byte[] text) throws SipException {
		entires.clear();
		int startDelim = indexOf(text, startDelimiter, 0);
		if (startDelim == -1) {
			throw new SipException("multipart: no delimeter: '" + new String(delimiter) + "'");
		}
		boolean start = true;
		while (startsWith(text, CRLF, startDelim + (start? startDelimiter.length: delimiter.length) )) {
			int startPart = startDelim + (start? startDelimiter.length: delimiter.length) + CRLF.length;
			start = false;
			int endDelim = indexOf(text, delimiter, startPart);
			if (endDelim == -1) {
				throw new SipException("multipart: no end delimeter: '" + new String(delimiter) + "'");
			}
			MultipartEntry entry = new MultipartEntry();
			entry.parse(text, startPart, endDelim-startPart);
			entires.add(entry);
			if (startsWith(text, DASHES, endDelim + delimiter.length)) {
				return;
			}
			// From here on the search starts at a CRLF-prefixed delimiter, so the offsets use
			// delimiter.length.
			startDelim = endDelim;
		}
		throw new SipException("multipart: no CRLF after delimeter");
	}

	public static boolean startsWith(byte[] text, byte[] subs, int from) {
		return indexOf(text, subs, from) == from;
	}
	
	/**
	 * A plain scan that returns the first index at or after from where subs matches, or -1. The
	 * loop bound keeps i+j inside text. An empty subs matches at from whenever from is at most
	 * text.length.
	 */
	public static int indexOf(byte[] text, byte[] subs, int from) {
		int i = from;
		search: while (i < text.length - subs.length + 1) {
			for (int j = 0; j < subs.length; ++j) {
				if (text[i+j] != subs[j]) {
					++i;
					continue search;
				}
			}
			return i;
		}
		return -1;
	}
	
	/**
	 * Parses a sample two-part body and prints it regenerated through getBody.
	 */
	public static void main(String[] args) throws Throwable {
		String t = "--emergency call\r\n" +
			"Content-Type: application/sdp\r\n" + 
			"\r\n" + 
			"v=0\r\n" + 
			"o=mv 16530624 12383981 IN IP4 172.30.241.142\r\n" + 
			"s=-\r\n" + 
			"c=IN IP4 172.30.241.142\r\n" + 
			"t=0 0\r\n" + 
			"m=audio 17444 RTP/SAVP 18 101\r\n" + 
			"a=rtpmap:18 G729/8000\r\n" + 
			"a=fmtp:18 annexb=no\r\n" + 
			"a=rtpmap:101 telephone-event/8000\r\n" + 
			"a=fmtp:101 0-15\r\n" + 
			"a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:veUM0KJ2OyMvGDXiVgsOVYwA2sQ13SOKXhZ9iYY6\r\n" + 
			"\r\n" + 
			"--emergency call\r\n" + 
			"Content-Type: application/pidf+xml\r\n" + 
			"Content-ID: <locationkey@example.com>\r\n" + 
			"\r\n" + 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
			"<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" " + 
			"xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:cl=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\" " + 
			"xmlns:gml=\"http://www.opengis.net/gml\" entity=\"pres:point2d@example.com\"> " +
			"<tuple id=\"point2d\"> <status> <gp:geopriv> <gp:location-info> <gml:Point srsName=\"urn:ogc:def:crs:EPSG::4326\"> " +
			"<gml:pos>32.8232538 34.9905089</gml:pos> </gml:Point> </gp:location-info> <gp:usage-rules/> <gp:method>Cell</gp:method> </gp:geopriv> " +
			"</status> </tuple> </presence>\r\n" +
			"--emergency call--";
		MultipartBody mp = new MultipartBody("emergency call");
		mp.parse(t.getBytes());
		System.out.println(new String(mp.getBody()));
	}


}
