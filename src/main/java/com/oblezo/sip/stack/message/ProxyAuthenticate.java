package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.Challenge;

/** Proxy-Authenticate header holding one challenge; a line with several is parsed into one header each. */
public class ProxyAuthenticate extends SipHeader {

	Challenge challenge;

	public ProxyAuthenticate(Challenge challenge) {
		super("Proxy-Authenticate");
		this.challenge = challenge;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	@Override
	public Object clone() {
		ProxyAuthenticate header = (ProxyAuthenticate) super.clone();
		// The challenge is cloned as well, so the copy's challenge can change without touching
		// this header's challenge.
		header.challenge = (Challenge) challenge.clone();
		return header;
	}

	@Override
	protected String generateBody() {
		return challenge.generateBody();
	}
}
