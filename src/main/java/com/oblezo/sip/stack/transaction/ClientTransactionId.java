package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

/**
 * Client transaction id (RFC 3261 17.1.3): the branch of the top Via and the CSeq method. The
 * same id is made from a request sent and from the responses to it.
 */
public class ClientTransactionId extends TransactionId {

	private ClientTransactionId(String branch, String method) {
		// A missing branch becomes the empty string, so hashCode and equals need no null checks.
		// All requests without a branch and with the same method then share one id.
		this.branch = (branch == null) ? "" : branch;
		this.method = method;
	}

	public static ClientTransactionId create(SipMessage message) throws SipException {
		return new ClientTransactionId(message.getVia(true).getParameter("branch"), message.getCSeq().getMethod());
	}

	@Override
	public int hashCode() {
		return branch.hashCode() * 17 + method.hashCode();
	}

	@Override
	public boolean equals(Object ob) {
		if (!(ob instanceof ClientTransactionId))
			return false;
		ClientTransactionId cti = (ClientTransactionId) ob;
		return branch.equals(cti.branch) && method.equals(cti.method);
	}

	@Override
	public String toString() {
		return branch + '#' + method;
	}
}
