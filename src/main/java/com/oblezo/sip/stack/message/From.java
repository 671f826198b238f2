package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

public class From extends SipAddress {

	From() {
		super("From");
	}

	public From(NameAddress nameAddress) {
		super("From", nameAddress);
	}

	public From(NameAddress nameAddress, Map<String, String> parameters) throws SipException {
		super("From", nameAddress);
		addParameters(parameters);
	}

	/**
	 * Null when the From has no tag parameter.
	 */
	public String getTag() {
		return getParameter("tag");
	}

	public boolean hasTag() {
		return hasParameter("tag");
	}

	public void setTag(String tag) throws SipException {
		setParameter("tag", tag);
	}
}
