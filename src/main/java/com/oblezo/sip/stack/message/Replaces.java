package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Replaces header (RFC 3891): the dialog to replace, by Call-ID and tags. */
public class Replaces extends SipHeaderWithParam {

	String callId;

	Replaces() {
		super("Replaces");
	}

	public Replaces(String callId, String toTag, String fromTag, boolean earlyOnly) throws SipException {
		super("Replaces");
		this.callId = callId;
		setParameter("to-tag", toTag);
		setParameter("from-tag", fromTag);
		if (earlyOnly) {
			// early-only is a flag without a value, so null is passed.
			setParameter("early-only", null);
		}
	}

	public String getCallId() {
		return callId;
	}

	public String getToTag() {
		return getParameter("to-tag");
	}

	public String getFromTag() {
		return getParameter("from-tag");
	}

	@Override
	protected String generateBody() {
		// The Call-ID comes first, followed by the tags as parameters.
		StringBuilder sb = new StringBuilder(callId);
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		callId = ps.readToken();
		// An empty Call-ID is rejected; the tags are not checked here.
		if (callId.length() == 0) {
			throw new SipException("Replaces without Call-ID: " + ps.toDebugString());
		}
		parseParameters(ps, false);
	}
}
