package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

/**
 * A digest challenge kept by {@link AuthPass} for one realm, with the cnonce and the nonce count
 * used to answer it again in later requests.
 */
public class SavedChallenge {

	boolean proxy;
	DigestChallenge challenge;
	String cnonce;
	long nc;
	/**
	 * false until an authentication with this challenge succeeded; a new challenge for the realm
	 * before that means the credentials were refused, and it is not taken.
	 */
	boolean updateEnabled;

	public SavedChallenge(boolean proxy, DigestChallenge challenge, String cnonce, long nc) {
		this.proxy = proxy;
		this.challenge = challenge;
		this.cnonce = cnonce;
		this.nc = nc;
	}

	public boolean isProxy() {
		return proxy;
	}

	public DigestChallenge getChallenge() {
		return challenge;
	}

	public String getCNonce() {
		return cnonce;
	}

	/**
	 * @return the next nonce count: 1 for the first use
	 */
	public synchronized long getNextNC() {
		// Pre-increment: an object built with nc 0 returns 1 first. It is synchronized so parallel
		// requests never get the same count.
		return ++nc;
	}

	public void setUpdateEnabled() {
		updateEnabled = true;
	}

	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	@Override
	public String toString() {
		return (proxy ? "proxy " : "") + "nc=" + nc + " cnonce=" + cnonce + (updateEnabled ? " update enabled" : "");
	}
}
