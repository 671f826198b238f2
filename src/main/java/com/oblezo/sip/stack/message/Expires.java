package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Expires extends SipHeader {

	long value;

	Expires() {
		super("Expires");
	}

	public Expires(long value) {
		super("Expires");
		this.value = value;
	}

	/**
	 * The value in seconds, exactly as read or given; no range is checked here.
	 */
	public long getExpires() {
		return value;
	}

	@Override
	protected String generateBody() {
		return Long.toString(value);
	}

	void parse(ParseState ps) throws SipException {
		value = readNumber(ps, name);
	}
}
