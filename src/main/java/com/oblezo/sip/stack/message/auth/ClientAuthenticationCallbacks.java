package com.oblezo.sip.stack.message.auth;

/** Gives the client side the credentials to answer a 401/407 challenge. */
public interface ClientAuthenticationCallbacks {

	/** @return the triad for the realm, null if the realm is unknown */
	SecurityTriad getSecurityTriad(String realm);
}
