package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Diversion header (RFC 5806): the address a call was diverted from and the reason.
 */
public class Diversion extends SipAddress {

	Diversion() {
		super("Diversion");
	}

	public Diversion(SipURL address, String reason) throws SipException {
		super("Diversion", new NameAddress(address));
		setParameter("reason", reason);
	}
}
