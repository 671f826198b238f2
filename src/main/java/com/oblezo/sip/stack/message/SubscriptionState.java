package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Subscription-State header (RFC 6665): active, pending or terminated, with expires/reason. */
public class SubscriptionState extends SipHeaderWithParam {

	/**
	 * Stays null until set or parsed; the parser rejects an empty token.
	 */
	String value;

	public SubscriptionState() {
		super("Subscription-State");
	}

	public SubscriptionState(String value) {
		super("Subscription-State");
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) throws SipException {
		change();
		this.value = value;
	}

	public void setExpires(int expires) throws SipException {
		// Stored as a decimal string, e.g. 3600 becomes expires=3600.
		setParameter("expires", Integer.toString(expires));
	}

	public void setReason(String reason) throws SipException {
		setParameter("reason", reason);
	}

	@Override
	protected String generateBody() {
		// A null value writes only the parameters.
		StringBuilder sb = new StringBuilder(value != null ? value : "");
		writeParameters(sb);
		return sb.toString();
	}

	void parse(ParseState ps) throws SipException {
		ps.skipSpaces();
		value = ps.readToken();
		// Every parsed header has a non-empty value, unlike Supported, which accepts an empty
		// token.
		if (value.length() == 0) {
			throw new SipException("Subscription-State without value: " + ps.toDebugString());
		}
		parseParameters(ps, false);
	}
}
