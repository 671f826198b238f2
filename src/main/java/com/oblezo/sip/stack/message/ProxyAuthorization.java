package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.Credential;

/** Proxy-Authorization header holding one credential; a line with several is parsed into one header each. */
public class ProxyAuthorization extends SipHeader {

	Credential credential;

	public ProxyAuthorization(Credential credential) {
		super("Proxy-Authorization");
		this.credential = credential;
	}

	public Credential getCredential() {
		return credential;
	}

	@Override
	public Object clone() {
		ProxyAuthorization header = (ProxyAuthorization) super.clone();
		// The credential is cloned as well, so the copy's credential can change without touching
		// this header's credential.
		header.credential = (Credential) credential.clone();
		return header;
	}

	@Override
	protected String generateBody() {
		return credential.generateBody();
	}
}
