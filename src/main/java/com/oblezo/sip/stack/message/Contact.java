package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Contact header: a name-addr with parameters, or the wildcard "*" used to remove all bindings.
 */
public class Contact extends SipAddress {

	boolean wildCard = false;

	public Contact() {
		super("Contact");
	}

	public Contact(NameAddress nameAddress) {
		super("Contact", nameAddress);
	}

	public boolean isWildCard() {
		return wildCard;
	}

	public void setWildCard() throws SipException {
		// change() runs first, so a refused change leaves the header untouched.
		change();
		wildCard = true;
		nameAddress = null;
	}

	public boolean hasExpires() {
		return hasParameter("expires");
	}

	/** @return the expires parameter in seconds, or -1 if absent */
	public long getExpires() throws SipException {
		String expires = getParameter("expires");
		if (expires == null) {
			// -1 means absent. Callers must keep it apart from 0, which asks for the binding to be
			// removed.
			return -1;
		}
		try {
			return Long.parseLong(expires.trim());
		} catch (NumberFormatException e) {
			throw new SipException("Bad Contact expires: " + expires);
		}
	}

	@Override
	protected String generateBody() {
		return wildCard ? "*" : super.generateBody();
	}

	@Override
	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		if (ps.isChar('*')) {
			// Parameters after '*' are still read, so pos ends past them just as it does after an
			// address.
			ps.pos++;
			wildCard = true;
			parseParameters(ps, false);
		} else {
			super.parse(ps);
		}
	}
}
