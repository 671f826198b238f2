package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.message.SipRequest;

/** Lets the server side decide whether a request's digest credential is right. */
public interface CheckServerAuthCallback {

	/**
	 * Returns true when the credential matches and the request may proceed.
	 */
	boolean authenticationPassed(SipRequest request, DigestCredential credential);
}
