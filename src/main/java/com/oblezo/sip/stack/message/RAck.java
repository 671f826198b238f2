package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** RAck header (RFC 3262): the RSeq and CSeq of the reliable response a PRACK acknowledges. */
public class RAck extends SipHeader {

	long rSequenceNumber;
	long cSequenceNumber;
	String method;

	RAck() {
		super("RAck");
	}

	/**
	 * Built from the RSeq and CSeq of the reliable response; for example, RSeq 5 with CSeq 314
	 * INVITE gives "5 314 INVITE".
	 */
	public RAck(RSeq rseq, CSeq cseq) {
		super("RAck");
		rSequenceNumber = rseq.getSequenceNumber();
		cSequenceNumber = cseq.getSequenceNumber();
		method = cseq.getMethod();
	}

	public long getRSequenceNumber() {
		return rSequenceNumber;
	}

	@Override
	protected String generateBody() {
		return rSequenceNumber + " " + cSequenceNumber + " " + method;
	}

	void parse(ParseState ps) throws SipException {
		rSequenceNumber = readNumber(ps, name);
		cSequenceNumber = readNumber(ps, name);
		ps.skipSpaces();
		method = ps.readToken();
		// A missing method is rejected, because RAck needs all three parts.
		if (method.length() == 0) {
			throw new SipException("RAck without method: " + ps.toDebugString());
		}
	}
}
