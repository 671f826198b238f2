package com.oblezo.sip.stack.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Matching of requests and responses to transactions (RFC 3261 17.1.3, 17.2.3).
 */
public class TransactionIdTest {

	/**
	 * Only the branch, the To tag and the CSeq differ between messages. From, Call-ID and Via host
	 * stay fixed, so each match below depends only on those three.
	 */
	static SipMessage parse(String startLine, String branch, String toTag, String cseq) throws Exception {
		String text = startLine + "\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=" + branch + "\r\n"
				+ "From: <sip:alice@127.0.0.1>;tag=f1\r\n"
				+ "To: <sip:bob@127.0.0.1>" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n"
				+ "Call-ID: id1@127.0.0.1\r\n"
				+ "CSeq: " + cseq + "\r\n"
				+ "Content-Length: 0\r\n\r\n";
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		SipMessage m = SipMessage.parseHeaders(in, false);
		m.parseBody(in);
		return m;
	}

	@Test
	public void ackAndCancelFindTheirInviteTransaction() throws Exception {
		// These branches begin with z9hG4bK, so their transactions are matched by branch.
		SipRequest invite = (SipRequest) parse("INVITE sip:bob@127.0.0.1 SIP/2.0", "z9hG4bK-1", null, "1 INVITE");
		// The ACK has a To tag that the INVITE lacked, yet it still finds the INVITE transaction
		// by branch.
		SipRequest ack = (SipRequest) parse("ACK sip:bob@127.0.0.1 SIP/2.0", "z9hG4bK-1", "t1", "1 ACK");
		SipRequest cancel = (SipRequest) parse("CANCEL sip:bob@127.0.0.1 SIP/2.0", "z9hG4bK-1", null, "1 CANCEL");
		ServerTransactionId inviteId = ServerTransactionId.create(invite);
		assertEquals(inviteId, ServerTransactionId.create(ack));
		assertEquals(inviteId.hashCode(), ServerTransactionId.create(ack).hashCode());
		ServerTransactionId cancelId = ServerTransactionId.create(cancel);
		// The CANCEL shares the branch but is a transaction of its own. Its modified id is the one
		// that finds the INVITE it cancels.
		assertNotEquals(inviteId, cancelId);
		assertEquals(inviteId, cancelId.getModifiedToSearchCancelingTransaction());
		SipRequest other = (SipRequest) parse("INVITE sip:bob@127.0.0.1 SIP/2.0", "z9hG4bK-2", null, "1 INVITE");
		assertNotEquals(inviteId, ServerTransactionId.create(other));
	}

	@Test
	public void oldFormatAckMatchesOnlyWithoutToTag() throws Exception {
		// A branch without the z9hG4bK prefix gives an old-format id, which is matched on more
		// fields than the branch.
		SipRequest invite = (SipRequest) parse("INVITE sip:bob@127.0.0.1 SIP/2.0", "old1", null, "7 INVITE");
		SipRequest ack = (SipRequest) parse("ACK sip:bob@127.0.0.1 SIP/2.0", "old1", "t9", "7 ACK");
		ServerTransactionId ackId = ServerTransactionId.create(ack);
		assertTrue(ackId.isOldFormat());
		assertTrue(ackId.hasToTag());
		ServerTransactionId inviteId = ServerTransactionId.create(invite);
		// The ACK's To tag, absent from the INVITE, blocks the match until it is left out.
		assertFalse(inviteId.equals(ackId));
		ackId.setUseToTag(false);
		assertEquals(inviteId, ackId);
		// The hash code must follow equals once the To tag is ignored, or a hash lookup would miss
		// the transaction.
		assertEquals(inviteId.hashCode(), ackId.hashCode());
	}

	@Test
	public void responseMatchesClientTransactionByBranchAndMethod() throws Exception {
		SipMessage invite = parse("INVITE sip:bob@127.0.0.1 SIP/2.0", "z9hG4bK-3", null, "1 INVITE");
		SipMessage ok = parse("SIP/2.0 200 OK", "z9hG4bK-3", "t2", "1 INVITE");
		// This response has the same branch but the CSeq method CANCEL, so it belongs to another
		// client transaction.
		SipMessage cancelOk = parse("SIP/2.0 200 OK", "z9hG4bK-3", "t2", "1 CANCEL");
		assertEquals(ClientTransactionId.create(invite), ClientTransactionId.create(ok));
		assertNotEquals(ClientTransactionId.create(invite), ClientTransactionId.create(cancelOk));
	}
}
