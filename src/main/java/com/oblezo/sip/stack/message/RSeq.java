package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class RSeq extends SipHeader {

	long value;

	RSeq() {
		super("RSeq");
	}

	public RSeq(long value) {
		super("RSeq");
		this.value = value;
	}

	/**
	 * Goes up by one for each reliable provisional response in the same transaction.
	 */
	public long getSequenceNumber() {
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
