package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.Credential;

/** Authorization header holding one credential; a line with several is parsed into one header each. */
public class Authorization extends SipHeader {

	Credential credential;

	public Authorization(Credential credential) {
		super("Authorization");
		this.credential = credential;
	}

	public Credential getCredential() {
		return credential;
	}

	@Override
	public Object clone() {
		Authorization header = (Authorization) super.clone();
		// The credential is cloned as well, so changing the copy's credential leaves this header's
		// credential as it was.
		header.credential = (Credential) credential.clone();
		return header;
	}

	@Override
	protected String generateBody() {
		return credential.generateBody();
	}
}
