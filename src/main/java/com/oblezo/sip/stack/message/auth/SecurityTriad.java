package com.oblezo.sip.stack.message.auth;

/** The user id and password to answer the challenges of one realm. */
public class SecurityTriad {

	private final String realm;
	private final String userId;
	private final String password;

	/**
	 * getSecurityTriad finds a triad by its realm; the user id and password go into HA1.
	 */
	public SecurityTriad(String realm, String userId, String password) {
		this.realm = realm;
		this.userId = userId;
		this.password = password;
	}

	public String getRealm() {
		return realm;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}
}
