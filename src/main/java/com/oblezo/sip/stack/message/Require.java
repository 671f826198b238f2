package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** One value of the Require list; a list line is parsed into one header per value. */
public class Require extends SipHeader {

	String value;

	Require() {
		super("Require");
	}

	public Require(String value) {
		super("Require");
		this.value = value;
	}

	/**
	 * A null array counts as holding no options. Values are compared ignoring case, so "100REL"
	 * matches "100rel".
	 */
	public static boolean hasOption(Require[] headers, String value) {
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
		value = ps.readToken();
	}
}
