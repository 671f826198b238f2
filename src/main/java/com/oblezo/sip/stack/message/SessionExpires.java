package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Session-Expires header (RFC 4028): the session interval and which side refreshes it.
 */
public class SessionExpires extends SipHeaderWithParam {

	int sessionExpires;

	SessionExpires() {
		super("Session-Expires");
	}

	/** @param refresherUAS TRUE for refresher=uas, FALSE for refresher=uac, null for none */
	public SessionExpires(int sessionExpires, Boolean refresherUAS) throws SipException {
		super("Session-Expires");
		this.sessionExpires = sessionExpires;
		if (refresherUAS != null) {
			// Only "uas" or "uac" is written. A null refresherUAS leaves the parameter out.
			setParameter("refresher", refresherUAS ? "uas" : "uac");
		}
	}

	public int getSessionExpires() {
		return sessionExpires;
	}

	public boolean hasRefresher() {
		return hasParameter("refresher");
	}

	/**
	 * Returns false both for refresher=uac and when there is no refresher, so check hasRefresher
	 * first.
	 */
	public boolean isRefresherUAS() {
		return "uas".equalsIgnoreCase(getParameter("refresher"));
	}

	@Override
	protected String generateBody() {
		StringBuilder sb = new StringBuilder().append(sessionExpires);
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		sessionExpires = (int) readNumber(ps, name);
		parseParameters(ps, false);
	}
}
