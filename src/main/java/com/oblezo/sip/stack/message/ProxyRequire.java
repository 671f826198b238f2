package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** One value of the Proxy-Require list; a list line is parsed into one header per value. */
public class ProxyRequire extends SipHeader {

	String value;

	ProxyRequire() {
		super("Proxy-Require");
	}

	public ProxyRequire(String value) {
		super("Proxy-Require");
		this.value = value;
	}

	public static boolean hasOption(ProxyRequire[] headers, String value) {
		// A null array means no headers and gives false. Option tags are compared ignoring case.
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
