package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/**
 * The To header. Its tag parameter is the callee's dialog tag, as in RFC 3261.
 */
public class To extends SipAddress {

	To() {
		super("To");
	}

	public To(NameAddress nameAddress) {
		super("To", nameAddress);
	}

	public To(NameAddress nameAddress, Map<String, String> parameters) throws SipException {
		super("To", nameAddress);
		addParameters(parameters);
	}

	public String getTag() {
		return getParameter("tag");
	}

	public boolean hasTag() {
		// A To without a tag marks a request outside a dialog.
		return hasParameter("tag");
	}

	public void setTag(String tag) throws SipException {
		setParameter("tag", tag);
	}
}
