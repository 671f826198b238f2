package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.Challenge;

/** WWW-Authenticate header holding one challenge; a line with several is parsed into one header each. */
public class WWWAuthenticate extends SipHeader {

	Challenge challenge;

	public WWWAuthenticate(Challenge challenge) {
		super("WWW-Authenticate");
		this.challenge = challenge;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	@Override
	public Object clone() {
		WWWAuthenticate header = (WWWAuthenticate) super.clone();
		// The challenge is copied so that a change to the clone's realm or nonce leaves this
		// header as it is.
		header.challenge = (Challenge) challenge.clone();
		return header;
	}

	@Override
	protected String generateBody() {
		// The challenge writes its own scheme and parameters.
		return challenge.generateBody();
	}
}
