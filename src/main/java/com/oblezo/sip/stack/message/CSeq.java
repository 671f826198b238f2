package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class CSeq extends SipHeader {

	long sequenceNumber;
	String method;

	CSeq() {
		super("CSeq");
	}

	public CSeq(long sequenceNumber, String method) {
		super("CSeq");
		this.sequenceNumber = sequenceNumber;
		this.method = method;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public String getMethod() {
		return method;
	}

	@Override
	protected String generateBody() {
		// For example, 314 and INVITE print as "314 INVITE".
		return sequenceNumber + " " + method;
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		sequenceNumber = readNumber(ps, "CSeq");
		ps.skipSpaces();
		method = ps.readToken();
		// A CSeq with only a number, such as "1", is rejected, because it must name a method.
		if (method.length() == 0) {
			throw new SipException("CSeq without method: " + ps.toDebugString());
		}
	}
}
