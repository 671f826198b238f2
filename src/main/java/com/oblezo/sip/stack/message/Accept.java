package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** One media range of the Accept list, with its parameters, kept as text. */
public class Accept extends SipHeader {

	Accept() {
		super("Accept");
	}

	public Accept(String mediaRange) {
		super("Accept", mediaRange);
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		// The body runs to the next ',', so each media range in a list becomes its own header. The
		// comma is left at pos.
		int end = ps.indexOf(',');
		if (end == -1) {
			end = ps.length();
		}
		body = ps.substring(ps.pos, end).trim();
		ps.pos = end;
	}
}
