package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** One value of the Allow list; a list line is parsed into one header per value. */
public class Allow extends SipHeader {

	String value;

	Allow() {
		super("Allow");
	}

	public Allow(String value) {
		super("Allow");
		this.value = value;
	}

	public static boolean hasMethod(Allow[] headers, String value) {
		// A null array means no headers and gives false. The comparison ignores case, so "invite"
		// matches INVITE.
		for (int i = 0; headers != null && i < headers.length; i++) {
			if (headers[i].value.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String generateBody() {
		return value;
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		// readToken stops at a blank, ',' or ';', and leaves a list comma at pos for the caller.
		value = ps.readToken();
	}
}
