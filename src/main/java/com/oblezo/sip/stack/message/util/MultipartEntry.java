/*
 * One part of a multipart body: a header list, raw body bytes and the Content-Type taken from the
 * headers. getHeadersAndBody writes "Name: body" lines, a blank line, then the body. parse reads
 * headers with SipMessage.readNextHeader until it returns null and takes the remaining bytes as
 * the body.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MultipartEntry {

	static final byte[] COLON_SPACE = ": ".getBytes();

	static final byte[] CR_LF = "\r\n".getBytes();

	ArrayList<SipHeader> headers = new ArrayList<SipHeader>();

	ContentType contentType;

	byte[] body;


	public MultipartEntry() {
	}

	/**
	 * Only parse sets contentType; headers given here are not inspected.
	 */
	public MultipartEntry(byte[] body, SipHeader... hs) {
		this.body = body;
		for (SipHeader h : hs) {
			headers.add(h);
		}
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	public byte[] getBody() {
		return body;
	}

	public void addHeader(SipHeader header) {
		headers.add(header);
	}

	public ContentType getContentType() {
		return contentType;
	}

	public ArrayList<SipHeader> getHeaders() {
		return headers;
	}
	
	public byte[] getHeadersAndBody() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (SipHeader h : headers) {
				out.write(h.getName().getBytes());
				out.write(COLON_SPACE);
				out.write(h.getBody().getBytes());
				out.write(CR_LF);
			}
			out.write(CR_LF);
			out.write(getBody());
		} catch (IOException e) {
			return ("multipart entry generator:\n" + e.toString()).getBytes();
		}
		return out.toByteArray();
	}

	/**
	 * Reads only the bytes from offset up to offset+len. The Content-Type name match is
	 * case-sensitive, and a part without that header is rejected. Every error is wrapped in
	 * SipException.
	 */
	public void parse(byte[] text, int offset, int len) throws SipException {
		headers.clear();
		ByteArrayInputStream is = new ByteArrayInputStream(text, offset, len);
		ByteBuffer tmpBuffer = new ByteBuffer(1024);
		// The same ungetc array and buffer are passed to each readNextHeader call, so whatever one
		// call leaves in them carries into the next.
		byte[] ungetc = new byte[1];
		try {
			while (true) {
				SipHeader header = SipMessage.readNextHeader(is, ungetc, tmpBuffer);
				if (header == null) {
					break;
				}
				if (header.getName().equals("Content-Type")) {
					contentType = new ContentType(header.getBody());
				}
				headers.add(header);
			}
			if (contentType == null) {
				throw new IOException("multipart entry parser: missed Content-Type");
			}
			// Everything left in the stream after the headers is the body. available() on a
			// ByteArrayInputStream is exactly that remaining count.
			body = new byte[is.available()];
			is.read(body);
		} catch (Throwable e) {
			throw new SipException("multipart entry parser", e);
		}
	}
}
