package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Parsing and printing of SIP messages as the transports do it: ChunkParser for streams,
 * parseHeaders/parseBody for datagrams, SipMessage.parse for blocking streams.
 */
public class SipMessageParseTest {

	/**
	 * Plain ASCII, so SDP.length() equals the byte count written into Content-Length.
	 */
	static final String SDP = "v=0\r\no=alice 2890844526 2890844526 IN IP4 127.0.0.1\r\ns=-\r\n"
			+ "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 49170 RTP/AVP 0\r\n";

	/** RFC 3261 section 24.2 style INVITE, in the form the stack prints. */
	static final String INVITE = "INVITE sip:bob@127.0.0.1 SIP/2.0\r\n"
			+ "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bK776asdhds;rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "To: \"Bob\" <sip:bob@127.0.0.1>\r\n"
			+ "From: \"Alice\" <sip:alice@127.0.0.1>;tag=1928301774\r\n"
			+ "Call-ID: a84b4c76e66710@127.0.0.1\r\n"
			+ "CSeq: 314159 INVITE\r\n"
			+ "Contact: <sip:alice@127.0.0.1:5070;transport=tcp>\r\n"
			+ "Route: <sip:p1@127.0.0.1;lr>\r\n"
			+ "Route: <sip:p2@127.0.0.1;lr>\r\n"
			+ "Supported: 100rel\r\n"
			+ "Supported: timer\r\n"
			+ "Content-Type: application/sdp\r\n"
			+ "Content-Length: " + SDP.length() + "\r\n"
			+ "\r\n" + SDP;

	/**
	 * No Content-Length: parseDatagram accepts that, unlike the stream parser. The comma-separated
	 * Record-Route and Allow values print back as one header per value.
	 */
	static final String RESPONSE = "SIP/2.0 200 OK\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKnashds8;received=127.0.0.2\r\n"
			+ "Record-Route: <sip:p2@127.0.0.1;lr>, <sip:p1@127.0.0.1;lr>\r\n"
			+ "To: <sip:bob@127.0.0.1>;tag=a6c85cf\r\n"
			+ "From: <sip:alice@127.0.0.1>;tag=1928301774\r\n"
			+ "Call-ID: a84b4c76e66710\r\n"
			+ "CSeq: 314159 INVITE\r\n"
			+ "Contact: <sip:bob@127.0.0.1:5080>;expires=60\r\n"
			+ "Allow: INVITE, ACK,BYE\r\n"
			+ "\r\n";

	/**
	 * Records what the ChunkParser reports: each whole message, and a count of keep-alive CRLFs.
	 */
	static class Collector implements ChunkParserListener {
		List<SipMessage> messages = new ArrayList<SipMessage>();
		int keepAlives;

		public void parsedMessage(SipMessage message) {
			messages.add(message);
		}

		public void parsedKeepAlive() {
			keepAlives++;
		}
	}

	/** Feeds the text to a ChunkParser in chunks of the given size, as NioTcpConnection reads. */
	static Collector feed(String text, int chunk) throws SipException {
		Collector collector = new Collector();
		ChunkParser parser = new ChunkParser(collector, 64, 1024);
		// Only 64 bytes, while the test messages are longer, so parse must free space on each
		// call. chunk must not exceed 64, or put overflows.
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(64);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i += chunk) {
			buf.put(bytes, i, Math.min(chunk, bytes.length - i));
			parser.parse(buf);
		}
		return collector;
	}

	/**
	 * The same steps a datagram gets: headers, body, lock, then messageCheck, which is what
	 * rejects a message without Call-ID.
	 */
	static SipMessage parseDatagram(String text) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		SipMessage message = SipMessage.parseHeaders(bais, false);
		message.parseBody(bais);
		message.lock();
		message.messageCheck();
		return message;
	}

	@After
	public void longForm() {
		TransportManager.setUseSipShortForm(false);
	}

	@Test
	public void inviteInChunksParsesAndPrintsBack() throws Exception {
		// Chunks of 7 bytes split header names and CRLFs across parse calls.
		Collector c = feed(INVITE, 7);
		assertEquals(1, c.messages.size());
		SipRequest invite = (SipRequest) c.messages.get(0);
		assertEquals("INVITE", invite.getMethod());
		assertEquals("bob", invite.getRequestURL().getUserName());
		Via via = invite.getVia(true);
		assertEquals("TCP", via.getTransport());
		assertEquals(5070, via.getPort());
		assertEquals("z9hG4bK776asdhds", via.getBranch());
		assertTrue(via.hasRPortWithoutValue());
		assertEquals("1928301774", invite.getFrom().getTag());
		assertEquals("Alice", invite.getFrom().getNameAddress().getDisplayName());
		// An initial INVITE has no To tag.
		assertNull(invite.getTo().getTag());
		assertEquals(314159, invite.getCSeq().getSequenceNumber());
		assertEquals("tcp", invite.getContact(true).getNameAddress().getAddress().getTransport());
		assertEquals(2, invite.getRoutes().length);
		assertEquals("p2", invite.getRoutes()[1].getNameAddress().getAddress().getUserName());
		assertTrue(Supported.hasOption(invite.getSupported(), "timer"));
		assertEquals("application/sdp", invite.getContentType().getBody());
		assertEquals(SDP, invite.getBodyAsString());
		// Printing gives back the exact input text, header order included.
		assertEquals(INVITE, invite.toString());
	}

	@Test
	public void streamSplitsMessagesAndKeepAlives() throws Exception {
		// The leading CRLF and the trailing pair count as three keep-alives, one per CRLF.
		Collector c = feed("\r\n" + INVITE + INVITE + "\r\n\r\n", 64);
		assertEquals(2, c.messages.size());
		assertEquals(3, c.keepAlives);
		assertEquals(INVITE, c.messages.get(1).toString());
		// the blocking stream reader gives the same message, and null for a keep-alive CRLF
		ByteArrayInputStream in = new ByteArrayInputStream(("\r\n" + INVITE).getBytes(StandardCharsets.UTF_8));
		// The first call consumes the keep-alive CRLF and returns null; the second reads the
		// INVITE from the same stream.
		assertNull(SipMessage.parse(in, true));
		assertEquals(INVITE, SipMessage.parse(in, true).toString());
	}

	@Test
	public void responseFromDatagram() throws Exception {
		SipResponse response = (SipResponse) parseDatagram(RESPONSE);
		assertEquals(200, response.getStatusCode());
		assertTrue(response.isStatusCode2xx());
		assertEquals("OK", response.getReasonPhrase());
		// a comma separated list gives one header per value, in order
		RecordRoute[] rr = response.getRecordRoutes();
		assertEquals(2, rr.length);
		// Values keep their order: p2 first, p1 second.
		assertEquals("p1", rr[1].getNameAddress().getAddress().getUserName());
		assertTrue(rr[0].getNameAddress().getAddress().hasParameter("lr"));
		assertTrue(Allow.hasMethod(response.getAllows(), "BYE"));
		assertEquals(60, response.getContact(true).getExpires());
		assertEquals("a6c85cf", response.getTo().getTag());
		assertFalse(response.hasBody());
		String text = response.toString();
		assertTrue(text, text.contains("\r\nRecord-Route: <sip:p2@127.0.0.1;lr>\r\nRecord-Route: <sip:p1@127.0.0.1;lr>\r\n"));
		assertTrue(text, text.contains("\r\nAllow: INVITE\r\nAllow: ACK\r\nAllow: BYE\r\n"));
		// printed text parses to the same message
		assertEquals(text, parseDatagram(text).toString());
	}

	@Test
	public void compactFormsAndFoldedLines() throws Exception {
		String text = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n"
				+ "v: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\n"
				+ "f: <sip:alice@127.0.0.1>;tag=1\r\n"
				+ "t: <sip:bob@127.0.0.1>\r\n"
				+ "i: 42@127.0.0.1\r\n"
				+ "CSeq: 1\r\n OPTIONS\r\n"
				+ "m: <sip:alice@127.0.0.1>\r\n"
				+ "k: 100rel\r\n"
				+ "l: 0\r\n"
				+ "\r\n";
		// Each compact name maps to its full header. The CSeq value folded onto a continuation
		// line is joined with one space, as printed below.
		SipRequest options = (SipRequest) feed(text, 5).messages.get(0);
		assertEquals("42@127.0.0.1", options.getCallId());
		assertEquals("OPTIONS", options.getCSeq().getMethod());
		assertTrue(options.hasContact());
		assertTrue(Supported.hasOption(options.getSupported(), "100rel"));
		assertEquals(0, options.getContentLength());
		String printed = options.toString();
		assertTrue(printed, printed.contains("\r\nCall-ID: 42@127.0.0.1\r\nCSeq: 1 OPTIONS\r\n"));
		assertTrue(printed, printed.endsWith("\r\nContent-Length: 0\r\n\r\n"));

		// The switch only changes printing: headers with a compact form print it, while CSeq has
		// none and stays long.
		TransportManager.setUseSipShortForm(true);
		SipRequest copy = (SipRequest) options.clone();
		String compact = copy.toString();
		assertTrue(compact, compact.contains("\r\nv: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\nf: <sip:alice@127.0.0.1>;tag=1\r\n"));
		assertTrue(compact, compact.contains("\r\nCSeq: 1 OPTIONS\r\nm: <sip:alice@127.0.0.1>\r\nk: 100rel\r\nl: 0\r\n"));
	}

	/** Header lines in their accepted forms, and how each is printed back. */
	@Test
	public void headerFormsPrintInCanonicalForm() throws Exception {
		// The second column is the expected print, or null when the header prints as given.
		// Display names with spaces get quotes and a bare URL gets angle brackets. Via loses its
		// spaces and upper-cases the transport, compact o: prints as Event, and some parameters
		// are reordered.
		String[][] cases = {
			{"From: Bob Smith <sip:bob@127.0.0.1>;tag=x", "From: \"Bob Smith\" <sip:bob@127.0.0.1>;tag=x"},
			{"t: sip:bob@127.0.0.1;tag=y", "To: <sip:bob@127.0.0.1>;tag=y"},
			{"From: \"A \\\"q\\\"\" <sip:a@127.0.0.1;transport=tcp>", null},
			{"Via: SIP / 2.0 / udp [::1]:5062 ;rport=5062;received=::1", "Via: SIP/2.0/UDP [::1]:5062;received=::1;rport=5062"},
			{"Contact: *", null},
			{"Session-Expires: 1800;refresher=uas", null},
			{"Warning: 399 127.0.0.1 \"No common media\"", null},
			{"RAck: 776656 1 INVITE", null},
			{"o: refer;id=93809824", "Event: refer;id=93809824"},
			{"Subscription-State: terminated;reason=timeout", null},
			{"Replaces: 425928@127.0.0.1;to-tag=7743;from-tag=6472", "Replaces: 425928@127.0.0.1;from-tag=6472;to-tag=7743"},
			{"Retry-After: 18000 (in a meeting);duration=3600", null},
			{"X-Custom: a, b; c", null},
		};
		for (String[] c : cases) {
			SipHeader header = SipMessage.createSipHeader(c[0]);
			assertEquals(c[1] != null ? c[1] : c[0], header.toString());
		}
		// An IPv6 host keeps its brackets.
		Via via = (Via) SipMessage.createSipHeader("Via: SIP/2.0/UDP [::1]:5062;rport=5062");
		assertEquals("[::1]", via.getHost());
		assertEquals(5062, via.getRPort());
		assertEquals("A \"q\"", ((From) SipMessage.createSipHeader(cases[2][0])).getNameAddress().getDisplayName());
		assertTrue(((Contact) SipMessage.createSipHeader("m: *")).isWildCard());
		// x: is the compact form of Session-Expires.
		assertTrue(((SessionExpires) SipMessage.createSipHeader("x: 90;refresher=uas")).isRefresherUAS());

		// attended transfer: Replaces goes escaped into the Refer-To URL
		ReferTo referTo = new ReferTo();
		referTo.setNameAddress(new NameAddress(new SipURL("sip:bob@127.0.0.1")));
		// The arguments are Call-ID, to-tag, from-tag; in the URL, @, ; and = are escaped as %40,
		// %3B and %3D.
		referTo.setReplacesHeader("12@127.0.0.1", "to1", "from1");
		assertEquals("Refer-To: <sip:bob@127.0.0.1?replaces=12%40127.0.0.1%3Bto-tag%3Dto1%3Bfrom-tag%3Dfrom1>",
				referTo.toString());
	}

	@Test
	public void badHeadersAreRejected() throws Exception {
		String start = "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n";
		// Fed as a stream, so a missing Content-Length is an error here, though not for a
		// datagram.
		String[] bad = {
			start + "Via SIP/2.0/UDP 127.0.0.1\r\n\r\n",          // no ':'
			start + "CSeq: one OPTIONS\r\n\r\n",                  // CSeq without number
			start + "Via: SIP/2.0 127.0.0.1\r\n\r\n",             // sent-protocol without transport
			start + "From: \"Alice <sip:a@127.0.0.1>\r\n\r\n",    // display name not closed
			start + "Max-Forwards: 70\rCSeq: 1 OPTIONS\r\n\r\n",   // CR without LF
			start + " Call-ID: 1\r\n\r\n",                        // continuation before any header
			start + "Call-ID: 1\r\n\r\n",                         // no Content-Length on a stream
			"SIP/2.0 abc OK\r\n\r\n",                             // status code not a number
		};
		for (String text : bad) {
			try {
				feed(text, 16);
				fail("accepted: " + text);
			} catch (SipException expected) {
			}
		}
		// parsed, but a message without Call-ID fails the check the transports make
		try {
			// Content-Length is missing here as well, yet only the Call-ID check fails it:
			// datagrams need no length.
			parseDatagram(start + "Via: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK1\r\nFrom: <sip:a@127.0.0.1>;tag=1\r\n"
					+ "To: <sip:bob@127.0.0.1>\r\nCSeq: 1 OPTIONS\r\n\r\n");
			fail("accepted without Call-ID");
		} catch (SipException expected) {
		}
	}

	@Test
	public void lockedMessageAndHeadersMustBeCloned() throws Exception {
		// Messages from the parser come back locked.
		SipRequest invite = (SipRequest) feed(INVITE, 64).messages.get(0);
		try {
			invite.setCallId("x");
			fail("locked message changed");
		} catch (SipException expected) {
		}
		try {
			// Headers of a locked message are locked too.
			invite.getVia(true).setBranch("z9hG4bKother");
			fail("locked header changed");
		} catch (SipException expected) {
		}
		// A clone can be changed freely; the checks below show that the original keeps its branch
		// and both routes.
		SipRequest copy = (SipRequest) invite.clone();
		copy.getVia(true).setBranch("z9hG4bKother");
		copy.addHeader(new Route(), false);
		copy.removeRoutes();
		copy.addHeader(new SipHeader("Route", "<sip:p0@127.0.0.1;lr>"), true);
		assertEquals("z9hG4bK776asdhds", invite.getVia(true).getBranch());
		assertEquals(2, invite.getRoutes().length);
		assertEquals("p0", copy.getRoutes()[0].getNameAddress().getAddress().getUserName());
		assertTrue(copy.toString().contains(";branch=z9hG4bKother;rport\r\n"));
		// a cloned header changed through its URL prints the change (as the NAT contact rewrite does)
		assertEquals(INVITE, invite.toString());
		// The Contact is cloned because invite's header is locked; setting the port on the clone's
		// URL shows in the printed copy.
		Contact contact = (Contact) invite.getContact(true).clone();
		contact.getNameAddress().getAddress().setPort(6000);
		copy.setContacts(new Contact[] {contact});
		assertTrue(copy.toString().contains("\r\nContact: <sip:alice@127.0.0.1:6000;transport=tcp>\r\n"));
	}
}
