package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class ReferTo extends SipAddress {

	public ReferTo() {
		super("Refer-To");
	}

	/**
	 * Adds a Replaces header (RFC 3891) to the referred URL, so the referred party replaces the
	 * given dialog.
	 */
	public void setReplacesHeader(String callId, String toTag, String fromTag) throws SipException {
		change();
		// The URL is cloned and a new NameAddress is made, so a shared or locked name-addr is left
		// unchanged.
		SipURL url = (SipURL) nameAddress.getAddress().clone();
		url.setHeader("Replaces", callId + ";to-tag=" + toTag + ";from-tag=" + fromTag);
		nameAddress = new NameAddress(nameAddress.getDisplayName(), url);
	}
}
