package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class MinExpires extends SipHeader {

	long value;

	MinExpires() {
		super("Min-Expires");
	}

	public MinExpires(long value) {
		super("Min-Expires");
		this.value = value;
	}

	/**
	 * The value in seconds. A 423 response carries it as the smallest Expires the server accepts.
	 */
	public long getMinExpires() {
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
