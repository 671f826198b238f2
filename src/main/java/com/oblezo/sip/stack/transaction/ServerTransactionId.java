package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.Via;

/**
 * Server transaction id (RFC 3261 17.2.3). A branch with the magic cookie "z9hG4bK" is matched
 * with the sent-by of the top Via and the method. An old format branch (RFC 2543) is matched by
 * Request-URI, Call-ID, From tag, To tag, CSeq number, top Via sent-by and method. In both, ACK
 * stands as INVITE.
 */
public class ServerTransactionId extends TransactionId {

	static final String MAGIC_COOKIE = "z9hG4bK";

	String sentBy;
	boolean oldFormat;
	// old format only
	String requestURL;
	String callId;
	String fromTag;
	String toTag;
	long cseq;
	boolean useToTag = true;

	private ServerTransactionId() {
	}

	public static ServerTransactionId create(SipRequest request) throws SipException {
		ServerTransactionId sti = new ServerTransactionId();
		Via via = request.getVia(true);
		String branch = via.getParameter("branch");
		sti.branch = (branch == null) ? "" : branch;
		// A Via without a port counts as port 0, so "host" and "host:5060" give different ids.
		sti.sentBy = via.getHost() + ':' + (via.hasPort() ? via.getPort() : 0);
		String method = request.getMethod();
		sti.method = method.equals("ACK") ? "INVITE" : method;
		// An empty or missing branch lacks the cookie too, so it is matched by the full old-format
		// rule.
		sti.oldFormat = !sti.branch.startsWith(MAGIC_COOKIE);
		if (sti.oldFormat) {
			sti.requestURL = request.getRequestURL().toString();
			sti.callId = request.getCallId();
			sti.fromTag = request.getFrom().getTag();
			sti.toTag = request.getTo().getTag();
			sti.cseq = request.getCSeq().getSequenceNumber();
		}
		return sti;
	}

	public boolean isOldFormat() {
		return oldFormat;
	}

	public boolean hasToTag() {
		return toTag != null;
	}

	/**
	 * With false the To tag takes no part in equals, so an ACK with a To tag finds the INVITE
	 * transaction stored before the tag was known.
	 */
	public void setUseToTag(boolean useToTag) {
		this.useToTag = useToTag;
	}

	/**
	 * @return the id of the INVITE transaction that this CANCEL id cancels
	 */
	public ServerTransactionId getModifiedToSearchCancelingTransaction() {
		// Only the method changes. The old-format fields are copied, and useToTag starts again at
		// its default of true.
		ServerTransactionId sti = new ServerTransactionId();
		sti.branch = branch;
		sti.sentBy = sentBy;
		sti.method = "INVITE";
		sti.oldFormat = oldFormat;
		sti.requestURL = requestURL;
		sti.callId = callId;
		sti.fromTag = fromTag;
		sti.toTag = toTag;
		sti.cseq = cseq;
		return sti;
	}

	@Override
	public int hashCode() {
		// The To tag is left out, so both forms of equals stay consistent with it.
		int h = branch.hashCode() * 17 + sentBy.hashCode() * 31 + method.hashCode();
		if (oldFormat)
			h = h * 101 + callId.hashCode() + (int) cseq;
		return h;
	}

	@Override
	public boolean equals(Object ob) {
		if (!(ob instanceof ServerTransactionId))
			return false;
		ServerTransactionId sti = (ServerTransactionId) ob;
		// oldFormat is compared first, so both sides have the old-format fields set when they are
		// read below.
		if (oldFormat != sti.oldFormat || !branch.equals(sti.branch) || !sentBy.equals(sti.sentBy)
				|| !method.equals(sti.method))
			return false;
		// New-format ids match on branch, sent-by and method alone.
		if (!oldFormat)
			return true;
		// The To tag is skipped when either side has useToTag off. This keeps equals symmetric, so
		// a stored id and a lookup id find each other in either role.
		boolean toTagEquals = !useToTag || !sti.useToTag
				|| (toTag == null ? sti.toTag == null : toTag.equals(sti.toTag));
		return toTagEquals && cseq == sti.cseq && callId.equals(sti.callId) && requestURL.equals(sti.requestURL)
				&& (fromTag == null ? sti.fromTag == null : fromTag.equals(sti.fromTag));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(branch).append('#').append(sentBy).append('#').append(method);
		// "-" shows that the To tag takes no part in equals.
		if (oldFormat)
			sb.append("#old:").append(callId).append('#').append(fromTag).append('#').append(useToTag ? toTag : "-")
					.append('#').append(cseq);
		return sb.toString();
	}
}
