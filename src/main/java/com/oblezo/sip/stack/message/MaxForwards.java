package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class MaxForwards extends SipHeader {

	int maxForwards;

	/** Max-Forwards: 70, the value RFC 3261 recommends. */
	public MaxForwards() {
		this(70);
	}

	/**
	 * Each proxy lowers it by one, and a request that reaches 0 is not forwarded further.
	 */
	public MaxForwards(int maxForwards) {
		super("Max-Forwards");
		this.maxForwards = maxForwards;
	}

	@Override
	protected String generateBody() {
		return Integer.toString(maxForwards);
	}

	void parse(ParseState ps) throws SipException {
		maxForwards = (int) readNumber(ps, name);
	}
}
