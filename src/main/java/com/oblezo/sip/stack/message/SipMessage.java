/*
 * Models a SIP message as an ordered list of typed headers plus an optional body, and converts
 * between wire text and that model. Parsing runs parse or parseHeaders, then parseStartLine,
 * readHeaders, readNextHeader and createSipHeader. createSipHeader canonicalizes the name and
 * splits list values into separate header objects, which addHeader then places; parseBody reads
 * Content-Length bytes or the rest of the input. Every mutator calls change first, which rejects a
 * locked message and drops the cached text. generateMessage rebuilds the text from the headers,
 * writing Content-Length from the body length, and getMessageAsBytes keeps that text only while
 * locked.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;
import com.oblezo.sip.stack.message.auth.Credential;
import com.oblezo.sip.stack.message.util.ByteBuffer;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SIP request or response (RFC 3261): the start line, the headers in their order and the body.
 * Headers are parsed into their classes when added; Content-Length is kept apart and always
 * printed from the body length. A locked message can't be changed; its text is then generated
 * once and kept.
 */
public abstract class SipMessage implements Cloneable {

	/** Longest header line read by parse/parseHeaders. */
	static final int MAX_HEADER_SIZE = 8192;

	/** canonical name by lower-case name and by compact form */
	private static final Map<String, String> canonicalNames = new HashMap<String, String>();

	/** compact form by canonical name */
	private static final Map<String, String> shortNames = new HashMap<String, String>();

	static {
		// Names with no compact form. Mapping their lower-case spelling lets a header read as
		// 'cseq' or 'max-forwards' be stored and matched under the spelling listed here.
		String[] names = {"Accept", "Allow", "Authorization", "CSeq", "Diversion", "Expires", "Max-Forwards",
				"Min-Expires", "Min-SE", "Path", "Proxy-Authenticate", "Proxy-Authorization", "Proxy-Require",
				"RAck", "Record-Route", "Replaces", "Require", "Retry-After", "Route", "RSeq", "Service-Route",
				"Subscription-State", "User-Agent", "Warning", "WWW-Authenticate"};
		for (String name : names) {
			canonicalNames.put(name.toLowerCase(), name);
		}
		// Pairs of canonical name and compact form. Both the lower-case name and the one-letter
		// form map to the canonical name, so 'v', 'VIA' and 'Via' all become 'Via'; shortNames
		// holds the reverse mapping for printing in short form.
		String[][] compact = {{"Allow-Events", "u"}, {"Call-ID", "i"}, {"Contact", "m"}, {"Content-Encoding", "e"},
				{"Content-Length", "l"}, {"Content-Type", "c"}, {"Event", "o"}, {"From", "f"}, {"Refer-To", "r"},
				{"Referred-By", "b"}, {"Session-Expires", "x"}, {"Subject", "s"}, {"Supported", "k"}, {"To", "t"},
				{"Via", "v"}};
		for (String[] c : compact) {
			canonicalNames.put(c[0].toLowerCase(), c[0]);
			// The letter is stored as written; canonicalName lower-cases its input before lookup,
			// so 'V' also finds 'Via'.
			canonicalNames.put(c[1], c[0]);
			shortNames.put(c[0], c[1]);
		}
	}

	/**
	 * Headers in wire order. A list header arrives split, so each entry holds one value;
	 * Content-Length is never kept here but in contentLength.
	 */
	ArrayList<SipHeader> headers = new ArrayList<SipHeader>();

	/** null when the message has no body */
	byte[] body;

	/** value of the Content-Length header, -1 when there is none */
	int contentLength = -1;

	/**
	 * Set by forceContentLength; makes generateMessage print 'Content-Length: 0' for a message
	 * with no body and no parsed Content-Length.
	 */
	boolean forceContentLength = false;

	/**
	 * Set by lock, cleared by unlock and in copies; while true, change throws and messageBytes is
	 * reused.
	 */
	boolean readOnly = false;

	/** the generated text, kept while the message is locked */
	byte[] messageBytes;

	public abstract boolean isRequest();

	public boolean isResponse() {
		return !isRequest();
	}

	/**
	 * Appends the start line without its CRLF; generateMessage adds the line end, and
	 * toShortString uses the line inline.
	 */
	abstract void writeStartLine(StringBuilder sb);

	// ---------------------------------------------------------------- lock

	void change() throws SipException {
		// Every mutator calls this before touching any state. A locked message therefore fails
		// before any partial change, and an unlocked one loses its cached text so the next print
		// reflects the edit.
		if (readOnly) {
			throw new SipException("The message can't be changed, make clone and change it");
		}
		messageBytes = null;
	}

	/** Makes the message and its headers read-only. */
	public void lock() {
		readOnly = true;
		for (SipHeader header : headers) {
			// Each header's own lock is called too, so the header objects held by the message are
			// locked along with it.
			header.lock();
		}
	}

	/** @return true if the message was locked */
	public boolean unlock() {
		// Only the message flag is cleared; the header lock calls made by lock are not undone
		// here.
		boolean wasLocked = readOnly;
		readOnly = false;
		// The cached text is dropped so the next print reflects changes made after unlocking.
		messageBytes = null;
		return wasLocked;
	}

	/** A writable copy with copies of the headers. */
	@Override
	public Object clone() {
		// shallowClone gives a new list holding the old header objects. Each slot is then replaced
		// with that header's clone, so edits to the copy's headers don't reach this message.
		SipMessage message = shallowClone();
		for (int i = 0; i < message.headers.size(); i++) {
			message.headers.set(i, (SipHeader) message.headers.get(i).clone());
		}
		return message;
	}

	/** A writable copy whose header list is its own but holds the same header objects. */
	@SuppressWarnings("unchecked")
	public SipMessage shallowClone() {
		try {
			// Object.clone copies fields by reference, including body, so the copy shares the body
			// array; setBody on either side replaces the reference and leaves the shared bytes
			// alone.
			SipMessage message = (SipMessage) super.clone();
			message.headers = (ArrayList<SipHeader>) headers.clone();
			// The copy starts writable and without cached text even when this message is locked,
			// so a copy is the way to change a locked message.
			message.readOnly = false;
			message.messageBytes = null;
			return message;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Checks the headers every request and response must carry (RFC 3261 section 8.1.1).
	 */
	public void messageCheck() throws SipException {
		// getHeader canonicalizes each name, so headers read under compact forms such as 'i' or
		// 'v' count.
		String[] mandatory = {"Call-ID", "CSeq", "From", "To", "Via"};
		for (String name : mandatory) {
			if (getHeader(name, true) == null) {
				throw new SipException("Message without " + name + " header");
			}
		}
	}

	// ---------------------------------------------------------------- headers

	static String canonicalName(String name) {
		// Lower-cases the name before lookup so any spelling of a known name maps to one form. An
		// unknown name is returned unchanged, with its case kept: 'X-Foo' stays 'X-Foo'.
		String canonical = canonicalNames.get(name.toLowerCase());
		return canonical != null ? canonical : name;
	}

	/** Parses "Name: value" into a header (or a chain of headers for a list). */
	public static SipHeader createSipHeader(ByteBuffer buffer, int offset, int len) throws SipException {
		// Decodes the bytes as UTF-8, then parses the resulting line.
		return createSipHeader(buffer.readUTF8(offset, len));
	}

	static SipHeader createSipHeader(String line) throws SipException {
		// Splits at the first colon only, so a value containing colons, such as 'sip:a@b:5060',
		// stays whole.
		int colon = line.indexOf(':');
		if (colon == -1) {
			throw new SipException("Bad header, no ':' : " + line);
		}
		String name = line.substring(0, colon).trim();
		// trim removes outer blanks. A blank or tab left inside the name means the line isn't
		// 'Name: value', so 'Via x: y' is rejected.
		if (name.length() == 0 || name.indexOf(' ') != -1 || name.indexOf('\t') != -1) {
			throw new SipException("Bad header name: " + line);
		}
		return createSipHeader(name, line.substring(colon + 1).trim());
	}

	/** headers whose body may be a comma separated list of values */
	private static final Set<String> listHeaders = new HashSet<String>(Arrays.asList("Via", "Contact", "Route",
			"Record-Route", "Path", "Service-Route", "Diversion", "Allow", "Supported", "Require", "Proxy-Require",
			"Accept", "Warning"));

	/** @return an empty header of the class modelling the name, null for a plain SipHeader */
	private static SipHeader newHeader(String name) {
		// Names arrive already canonical from createSipHeader, so this exact-case switch matches
		// any spelling of a modelled name. Names not listed, such as Call-ID or Content-Length,
		// stay plain SipHeader text.
		switch (name) {
			case "Via": return new Via();
			case "From": return new From();
			case "To": return new To();
			case "Contact": return new Contact();
			case "Route": return new Route();
			case "Record-Route": return new RecordRoute();
			case "Path": return new Path();
			case "Service-Route": return new ServiceRoute();
			case "Diversion": return new Diversion();
			case "Refer-To": return new ReferTo();
			case "Referred-By": return new ReferredBy();
			case "CSeq": return new CSeq();
			case "Max-Forwards": return new MaxForwards();
			case "Expires": return new Expires();
			case "Min-Expires": return new MinExpires();
			case "Min-SE": return new MinSE();
			case "Session-Expires": return new SessionExpires();
			case "RSeq": return new RSeq();
			case "RAck": return new RAck();
			case "Retry-After": return new RetryAfter();
			case "Allow": return new Allow();
			case "Supported": return new Supported();
			case "Require": return new Require();
			case "Proxy-Require": return new ProxyRequire();
			case "Accept": return new Accept();
			case "Warning": return new Warning();
			case "Event": return new Event();
			case "Subscription-State": return new SubscriptionState();
			case "Replaces": return new Replaces();
			case "Content-Type": return new ContentType();
			default: return null;
		}
	}

	/**
	 * Builds the header of the given name from its body. A body holding a comma separated list,
	 * or several challenges or credentials, gives one header per value, linked through next.
	 */
	static SipHeader createSipHeader(String name, String body) throws SipException {
		name = canonicalName(name);
		ParseState ps = new ParseState(body);
		SipHeader first = null;
		SipHeader last = null;
		// Challenges and credentials carry commas inside their parameters, so they aren't split on
		// commas here; Challenge.parse and Credential.parse decide where one value ends.
		boolean challenge = name.equals("WWW-Authenticate") || name.equals("Proxy-Authenticate");
		boolean credential = name.equals("Authorization") || name.equals("Proxy-Authorization");
		if (challenge || credential) {
			// each parse stops before the next scheme, or returns null at the end
			String prevScheme = null;
			while (true) {
				SipHeader header;
				if (challenge) {
					Challenge c = Challenge.parse(ps, prevScheme);
					if (c == null) {
						break;
					}
					prevScheme = c.getScheme();
					header = name.equals("WWW-Authenticate") ? new WWWAuthenticate(c) : new ProxyAuthenticate(c);
				} else {
					Credential c = Credential.parse(ps, prevScheme);
					if (c == null) {
						break;
					}
					prevScheme = c.getScheme();
					header = name.equals("Authorization") ? new Authorization(c) : new ProxyAuthorization(c);
				}
				if (first == null) {
					first = header;
				} else {
					// Values are linked through next in the order read; toHeaders later cuts these
					// links when the headers are stored.
					last.next = header;
				}
				last = header;
			}
		} else {
			SipHeader header = newHeader(name);
			if (header == null) {
				// An unmodelled name keeps its raw body untouched, and the end-of-line check below
				// doesn't run for it.
				return new SipHeader(name, body);
			}
			while (true) {
				// header.parse consumes one value from ps. For a list header the loop then needs a
				// comma before the next value, so 'Via: a, b' gives two Via objects linked a then
				// b.
				header.parse(ps);
				if (first == null) {
					first = header;
				} else {
					last.next = header;
				}
				last = header;
				ps.skipSpaces();
				// Non-list headers stop after one value, so a comma left in, say, a From body
				// stays unconsumed and fails the end check below.
				if (!listHeaders.contains(name) || !ps.skipChar(',')) {
					break;
				}
				header = newHeader(name);
			}
		}
		ps.skipSpaces();
		// Text left after the last value fails the whole header rather than being dropped. An auth
		// header whose body yields no value at all also fails here.
		if (first == null || ps.isNotEOL()) {
			throw new SipException("Bad " + name + " header: " + ps.toDebugString());
		}
		return first;
	}

	/**
	 * Reads one header (with its folded lines) from the stream.
	 * @param ungetc one byte pushed back from the previous call, 0 for none
	 * @param tmpBuffer holds the header text
	 * @return null at the empty line ending the headers or at the end of the stream
	 */
	public static SipHeader readNextHeader(InputStream is, byte[] ungetc, ByteBuffer tmpBuffer)
			throws SipException, IOException {
		// The buffer is shared across calls and cleared here, so the returned header must be built
		// before the next read.
		tmpBuffer.reset();
		while (true) {
			int c;
			// After a line end, one more byte is read to detect folding. If that byte isn't a
			// blank, it starts the next header and is held in ungetc for the next call; a zero
			// means nothing is held.
			if (ungetc[0] != 0) {
				c = ungetc[0];
				ungetc[0] = 0;
			} else {
				c = is.read();
			}
			if (c == -1) {
				break;
			}
			// CR is dropped everywhere, so both CRLF and a bare LF end a line.
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				// A line end with nothing collected is the blank line between headers and body.
				if (tmpBuffer.size() == 0) {
					return null; // empty line
				}
				int n = is.read();
				if (n == ' ' || n == '\t') {
					// A continuation line starting with SP or HTAB is joined to this header. The
					// LF is dropped and the leading blank kept as separator, so 'Subject: a', LF,
					// ' b' becomes 'Subject: a b'.
					tmpBuffer.write(n); // folded line
					continue;
				}
				if (n != -1) {
					ungetc[0] = (byte) n;
				}
				break;
			}
			tmpBuffer.write(c);
		}
		// The stream ended before any byte of a header was collected.
		if (tmpBuffer.size() == 0) {
			return null;
		}
		return createSipHeader(tmpBuffer, 0, tmpBuffer.size());
	}

	/**
	 * Reads up to LF, dropping CRs. Returns null only when the stream ends before any byte, so a
	 * blank line gives an empty string.
	 */
	private static String readLine(InputStream is, ByteBuffer tmpBuffer) throws SipException, IOException {
		tmpBuffer.reset();
		int c;
		while ((c = is.read()) != -1 && c != '\n') {
			if (c != '\r') {
				tmpBuffer.write(c);
			}
		}
		if (c == -1 && tmpBuffer.size() == 0) {
			return null;
		}
		return tmpBuffer.readUTF8();
	}

	/**
	 * Parses the start line and the headers of a message.
	 * @param stream true when the message comes on a stream, where Content-Length is mandatory
	 */
	public static SipMessage parseHeaders(InputStream is, boolean stream) throws SipException, IOException {
		// One buffer of MAX_HEADER_SIZE serves the start line and every header line.
		ByteBuffer tmpBuffer = new ByteBuffer(MAX_HEADER_SIZE);
		String startLine;
		// Blank lines before the start line are skipped; an input that is empty or only blank
		// lines is an error.
		do {
			startLine = readLine(is, tmpBuffer);
			if (startLine == null) {
				throw new SipException("Empty message");
			}
		} while (startLine.trim().length() == 0);
		SipMessage message = parseStartLine(startLine);
		message.readHeaders(is, tmpBuffer);
		// Content-Length is required only when stream is true; on a datagram, parseBody takes the
		// rest of the input instead.
		if (stream && !message.hasContentLength()) {
			throw new SipException("SIP message without Content-Length in stream transport");
		}
		return message;
	}

	void readHeaders(InputStream is, ByteBuffer tmpBuffer) throws SipException, IOException {
		// Holds the byte readNextHeader reads ahead, carried from one header to the next.
		byte[] ungetc = new byte[1];
		SipHeader header;
		while ((header = readNextHeader(is, ungetc, tmpBuffer)) != null) {
			// Each header is appended after existing headers of its name, so wire order is kept; a
			// Content-Length line goes to contentLength instead.
			addHeader(header, false);
		}
	}

	/**
	 * Reads the body: Content-Length bytes, or without Content-Length all that is left in the
	 * datagram.
	 */
	public void parseBody(InputStream is) throws SipException, IOException {
		if (hasContentLength()) {
			// Since -1 means absent, a negative value here came from the header text, so
			// 'Content-Length: -5' is rejected.
			if (contentLength < 0) {
				throw new SipException("Bad Content-Length: " + contentLength);
			}
			// A zero length leaves body null, the same as the no-body case that hasBody and
			// generateMessage test.
			body = contentLength == 0 ? null : readFully(is, contentLength);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			// Reads until read returns -1 or 0, taking all remaining input as the body.
			while ((n = is.read(b)) > 0) {
				out.write(b, 0, n);
			}
			body = out.size() == 0 ? null : out.toByteArray();
		}
	}

	/**
	 * Reads exactly len bytes in chunks of at most 1024, asking only for what is still missing so
	 * no byte of a following message is consumed. For len 2500, full reads take 1024, 1024, then
	 * 452.
	 */
	private static byte[] readFully(InputStream is, int len) throws SipException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int off = 0;
		while (off < len) {
			int n = is.read(b, 0, Math.min(b.length, len - off));
			if (n == -1) {
				// A stream that ends short is reported as IOException, not as a SipException.
				throw new IOException("EOF in body: " + off + " of Content-Length " + len);
			}
			out.write(b, 0, n);
			off += n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads the next message from a stream.
	 * @param crlfKeepAlive when true a CRLF before a message is returned as null (keep-alive),
	 *  otherwise it is skipped
	 * @throws IOException "EOF (before new message)" when the stream ends between messages
	 */
	public static SipMessage parse(InputStream is, boolean crlfKeepAlive) throws SipException, IOException {
		int c;
		while (true) {
			// Skips CR and LF between messages; the first other byte is the first character of the
			// start line and is already consumed.
			c = is.read();
			if (c == -1) {
				throw new IOException("EOF (before new message)");
			}
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				// With keep-alive handling, each LF returns null, so input of CRLF CRLF gives null
				// on two successive calls.
				if (crlfKeepAlive) {
					return null;
				}
				continue;
			}
			break;
		}
		ByteBuffer tmpBuffer = new ByteBuffer(MAX_HEADER_SIZE);
		String rest = readLine(is, tmpBuffer);
		// The byte already read is put back in front of the rest of the line; if the stream ended
		// right after it, rest is null and the line is that one character.
		SipMessage message = parseStartLine((char) c + (rest != null ? rest : ""));
		message.readHeaders(is, tmpBuffer);
		// This entry point always reads from a stream, so Content-Length is required before the
		// body is read.
		if (!message.hasContentLength()) {
			throw new SipException("SIP message without Content-Length in stream transport");
		}
		message.parseBody(is);
		return message;
	}

	private static SipMessage parseStartLine(String startLine) throws SipException {
		// Splitting into at most three tokens keeps the inner blanks of the last part, so 'SIP/2.0
		// 486 Busy Here' gives reason 'Busy Here'.
		String[] tokens = startLine.trim().split("[ \t]+", 3);
		if (tokens.length < 2) {
			throw new SipException("Bad start line: '" + startLine + "'");
		}
		// A first token starting with 'SIP/', in any case, marks a response; anything else is read
		// as a request method.
		if (tokens[0].toUpperCase().startsWith("SIP/")) {
			SipResponse response = new SipResponse();
			try {
				response.setStatusCode(Integer.parseInt(tokens[1]));
			} catch (NumberFormatException e) {
				throw new SipException("Response status line, must be number, not: " + tokens[1]);
			}
			response.setReasonPhrase(tokens.length > 2 ? tokens[2].trim() : "");
			return response;
		}
		// A request needs method, URI and version; the version token is checked for presence only
		// and is not stored.
		if (tokens.length < 3) {
			throw new SipException("Bad request line: '" + startLine + "'");
		}
		SipRequest request = new SipRequest();
		request.setMethod(tokens[0]);
		request.setRequestURL(new SipURL(tokens[1]));
		return request;
	}

	/**
	 * Matches stored names case-insensitively; first picks the earliest match, otherwise the
	 * latest. Callers pass canonical names so compact and long forms meet.
	 */
	private int indexOf(String name, boolean first) {
		if (first) {
			for (int i = 0; i < headers.size(); i++) {
				if (headers.get(i).getName().equalsIgnoreCase(name)) {
					return i;
				}
			}
		} else {
			for (int i = headers.size() - 1; i >= 0; i--) {
				if (headers.get(i).getName().equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Adds the header. A plain SipHeader of a name the stack models is parsed into its class
	 * first, and a Content-Length header sets the content length.
	 * @param first true to put it before the other headers of its name, false after them
	 */
	public void addHeader(SipHeader header, boolean first) throws SipException {
		change();
		// Only a plain SipHeader named Content-Length, in any form including 'l', is diverted
		// here. Its value is stored and the header dropped, since generateMessage prints its own
		// Content-Length.
		if (header.getClass() == SipHeader.class && canonicalName(header.getName()).equals("Content-Length")) {
			try {
				contentLength = Integer.parseInt(header.getBody().trim());
			} catch (NumberFormatException e) {
				throw new SipException("Bad Content-Length: " + header.getBody());
			}
			return;
		}
		List<SipHeader> list = new ArrayList<SipHeader>();
		// Turns the argument into one or more unlinked headers. A plain header is parsed first, so
		// 'Via' with body 'a, b' becomes two Via entries.
		toHeaders(header, list);
		String name = list.get(0).getName();
		// With first, ix is the earliest same-name header and the new ones go before it. Otherwise
		// ix is the latest, and they go right after it, keeping the group together.
		int ix = indexOf(name, first);
		if (ix == -1) {
			// The first header of a name goes at the end. The exception is Via, which goes to
			// index 0, on top of all other headers.
			ix = name.equals("Via") ? 0 : headers.size();
		} else if (!first) {
			ix++;
		}
		headers.addAll(ix, list);
	}

	/** Adds the header, parsed into its class if it is a plain SipHeader, one per list value. */
	private static void toHeaders(SipHeader header, List<SipHeader> list) throws SipException {
		// A null adds nothing, which lets setHeaders accept null elements.
		if (header == null) {
			return;
		}
		if (header.getClass() == SipHeader.class) {
			// A plain header of a modelled name becomes its typed class; an unknown name stays a
			// plain header under its canonical name.
			header = createSipHeader(header.getName(), header.getBody());
		}
		// Walks the next chain, clearing each link so stored headers stand alone in the list.
		for (SipHeader h = header, n; h != null; h = n) {
			n = h.next;
			h.next = null;
			list.add(h);
		}
	}

	public void addHeaders(SipHeader[] headers, boolean first) throws SipException {
		if (first) {
			// Adding each one to the front in reverse order leaves them in array order: [a, b]
			// ends as a, b before the older headers.
			for (int i = headers.length - 1; i >= 0; i--) {
				addHeader(headers[i], true);
			}
		} else {
			for (SipHeader header : headers) {
				addHeader(header, false);
			}
		}
	}

	/** Replaces all headers of its name with this one; null is ignored. */
	public void setHeader(SipHeader header) throws SipException {
		if (header == null) {
			return;
		}
		// The name comes from the header object itself.
		setHeaders(header.getName(), new SipHeader[] {header});
	}

	/** Replaces all headers of their name with these; an empty array changes nothing. */
	public void setHeaders(SipHeader[] headers) throws SipException {
		if (headers != null && headers.length > 0) {
			// All elements are stored under the first element's name, and each keeps its own name
			// for later lookups.
			setHeaders(headers[0].getName(), headers);
		}
	}

	void setHeaders(String name, SipHeader[] values) throws SipException {
		change();
		List<SipHeader> list = new ArrayList<SipHeader>();
		for (int i = 0; values != null && i < values.length; i++) {
			toHeaders(values[i], list);
		}
		name = canonicalName(name);
		// The first old header's position is taken before removal, so the new values take the old
		// group's place. Removal only deletes entries at or after ix, so ix stays valid.
		int ix = indexOf(name, true);
		removeHeaders(name);
		// With no old headers the new ones are appended, or put on top for Via. A null or empty
		// values array just removes the name.
		if (ix == -1) {
			ix = name.equals("Via") ? 0 : headers.size();
		}
		headers.addAll(ix, list);
	}

	/** @param first true for the first header of the name, false for the last; null if none */
	public SipHeader getHeader(String name, boolean first) {
		// Returns the stored header object itself, not a copy.
		int ix = indexOf(canonicalName(name), first);
		return ix == -1 ? null : headers.get(ix);
	}

	/** @return all headers of the name, an empty array if none */
	public SipHeader[] getHeaders(String name) {
		return collect(name, new SipHeader[0]);
	}

	public void removeHeaders(String name) throws SipException {
		change();
		String canonical = canonicalName(name);
		// Iterates backward so remove(i) doesn't shift entries that haven't been checked yet.
		for (int i = headers.size() - 1; i >= 0; i--) {
			if (headers.get(i).getName().equalsIgnoreCase(canonical)) {
				headers.remove(i);
			}
		}
	}

	/**
	 * List.toArray fills an array of empty's runtime type, so the typed getters receive, for
	 * example, a Via[] directly.
	 */
	private <T> T[] collect(String name, T[] empty) {
		List<SipHeader> list = new ArrayList<SipHeader>();
		String canonical = canonicalName(name);
		for (SipHeader header : headers) {
			if (header.getName().equalsIgnoreCase(canonical)) {
				list.add(header);
			}
		}
		return list.toArray(empty);
	}

	private boolean has(String name) {
		return indexOf(name, true) != -1;
	}

	// ---------------------------------------------------------------- typed headers

	public String getCallId() {
		// Call-ID is stored as a plain header, so this returns its raw text.
		SipHeader header = getHeader("Call-ID", true);
		return header != null ? header.getBody() : null;
	}

	public void setCallId(String callId) throws SipException {
		// Goes through setHeader, so an existing Call-ID is replaced in its place.
		setHeader(new SipHeader("Call-ID", callId));
	}

	public CSeq getCSeq() throws SipException {
		// CSeq is parsed into its class when added by addHeader or setHeaders, so the cast matches
		// headers added that way.
		return (CSeq) getHeader("CSeq", true);
	}

	public void setCSeq(CSeq cseq) throws SipException {
		// A null argument removes every CSeq; setFrom and setTo do the same for their names.
		setHeaders("CSeq", cseq != null ? new SipHeader[] {cseq} : null);
	}

	public From getFrom() throws SipException {
		return (From) getHeader("From", true);
	}

	public void setFrom(From from) throws SipException {
		setHeaders("From", from != null ? new SipHeader[] {from} : null);
	}

	public To getTo() throws SipException {
		return (To) getHeader("To", true);
	}

	public void setTo(To to) throws SipException {
		setHeaders("To", to != null ? new SipHeader[] {to} : null);
	}

	public boolean hasVia() {
		return has("Via");
	}

	/** @param first true for the top Via */
	public Via getVia(boolean first) throws SipException {
		return (Via) getHeader("Via", first);
	}

	public Via[] getVias() throws SipException {
		return collect("Via", new Via[0]);
	}

	public void setVia(Via via) throws SipException {
		// setVia(null) removes all Via headers, since toHeaders skips null.
		setHeaders("Via", new SipHeader[] {via});
	}

	public void setVias(Via[] vias) throws SipException {
		setHeaders("Via", vias);
	}

	public void removeVias() throws SipException {
		removeHeaders("Via");
	}

	public boolean hasContact() {
		return has("Contact");
	}

	public Contact getContact(boolean first) throws SipException {
		return (Contact) getHeader("Contact", first);
	}

	public Contact[] getContacts() throws SipException {
		return collect("Contact", new Contact[0]);
	}

	public void setContact(Contact contact) throws SipException {
		setHeaders("Contact", new SipHeader[] {contact});
	}

	public void setContacts(Contact[] contacts) throws SipException {
		setHeaders("Contact", contacts);
	}

	public Route[] getRoutes() throws SipException {
		return collect("Route", new Route[0]);
	}

	public void setRoutes(Route[] routes) throws SipException {
		setHeaders("Route", routes);
	}

	public void removeRoutes() throws SipException {
		removeHeaders("Route");
	}

	public RecordRoute[] getRecordRoutes() throws SipException {
		return collect("Record-Route", new RecordRoute[0]);
	}

	public void setRecordRoutes(RecordRoute[] recordRoutes) throws SipException {
		setHeaders("Record-Route", recordRoutes);
	}

	public boolean hasPath() {
		return has("Path");
	}

	public Path[] getPaths() throws SipException {
		return collect("Path", new Path[0]);
	}

	public void setPaths(Path[] paths) throws SipException {
		setHeaders("Path", paths);
	}

	public boolean hasServiceRoute() {
		return has("Service-Route");
	}

	public ServiceRoute[] getServiceRoutes() throws SipException {
		return collect("Service-Route", new ServiceRoute[0]);
	}

	public Diversion[] getDiversions() throws SipException {
		return collect("Diversion", new Diversion[0]);
	}

	public boolean hasAllow() {
		return has("Allow");
	}

	public Allow[] getAllows() throws SipException {
		return collect("Allow", new Allow[0]);
	}

	public void setAllow(Allow[] allows) throws SipException {
		setHeaders("Allow", allows);
	}

	public Supported[] getSupported() throws SipException {
		return collect("Supported", new Supported[0]);
	}

	public boolean hasRequire() {
		return has("Require");
	}

	public Require[] getRequires() throws SipException {
		return collect("Require", new Require[0]);
	}

	public void setRequires(Require[] requires) throws SipException {
		setHeaders("Require", requires);
	}

	public boolean hasProxyRequire() {
		return has("Proxy-Require");
	}

	public ProxyRequire[] getProxyRequires() throws SipException {
		return collect("Proxy-Require", new ProxyRequire[0]);
	}

	public void setProxyRequires(ProxyRequire[] proxyRequires) throws SipException {
		setHeaders("Proxy-Require", proxyRequires);
	}

	public Accept[] getAccepts() throws SipException {
		return collect("Accept", new Accept[0]);
	}

	public boolean hasMaxForwards() {
		return has("Max-Forwards");
	}

	public MaxForwards getMaxForwards() throws SipException {
		return (MaxForwards) getHeader("Max-Forwards", true);
	}

	public void setMaxForwards(MaxForwards maxForwards) throws SipException {
		// setHeader ignores null, so passing null leaves existing headers in place, unlike
		// setCSeq.
		setHeader(maxForwards);
	}

	public boolean hasExpires() {
		return has("Expires");
	}

	public Expires getExpires() throws SipException {
		return (Expires) getHeader("Expires", true);
	}

	public void setExpires(Expires expires) throws SipException {
		setHeader(expires);
	}

	public MinExpires getMinExpires() throws SipException {
		return (MinExpires) getHeader("Min-Expires", true);
	}

	public boolean hasSessionExpires() {
		return has("Session-Expires");
	}

	public SessionExpires getSessionExpires() throws SipException {
		return (SessionExpires) getHeader("Session-Expires", true);
	}

	public void setSessionExpires(SessionExpires sessionExpires) throws SipException {
		setHeader(sessionExpires);
	}

	public MinSE getMinSE() throws SipException {
		return (MinSE) getHeader("Min-SE", true);
	}

	public void setMinSE(MinSE minSE) throws SipException {
		setHeader(minSE);
	}

	public boolean hasUserAgent() {
		return has("User-Agent");
	}

	public void setUserAgent(String userAgent) throws SipException {
		// User-Agent isn't modelled, so it stays a plain header with the text as given.
		setHeader(new SipHeader("User-Agent", userAgent));
	}

	public Event getEvent(boolean first) throws SipException {
		return (Event) getHeader("Event", first);
	}

	public void setEvent(Event event) throws SipException {
		setHeader(event);
	}

	public SubscriptionState getSubscriptionState() throws SipException {
		return (SubscriptionState) getHeader("Subscription-State", true);
	}

	public void setSubscriptionState(SubscriptionState subscriptionState) throws SipException {
		setHeader(subscriptionState);
	}

	public RSeq getRSeq() throws SipException {
		return (RSeq) getHeader("RSeq", true);
	}

	public void setRSeq(RSeq rseq) throws SipException {
		setHeader(rseq);
	}

	public RAck getRAck() throws SipException {
		return (RAck) getHeader("RAck", true);
	}

	public void setRAck(RAck rack) throws SipException {
		setHeader(rack);
	}

	public boolean hasReplaces() {
		return has("Replaces");
	}

	public Replaces getReplaces() throws SipException {
		return (Replaces) getHeader("Replaces", true);
	}

	public void setReferTo(ReferTo referTo) throws SipException {
		setHeader(referTo);
	}

	public void setReferredBy(ReferredBy referredBy) throws SipException {
		setHeader(referredBy);
	}

	public void setRetryAfter(RetryAfter retryAfter) throws SipException {
		setHeader(retryAfter);
	}

	public void setWarning(Warning warning) throws SipException {
		setHeader(warning);
	}

	public WWWAuthenticate getWWWAuthenticate(boolean first) throws SipException {
		return (WWWAuthenticate) getHeader("WWW-Authenticate", first);
	}

	public WWWAuthenticate[] getWWWAuthenticates() throws SipException {
		return collect("WWW-Authenticate", new WWWAuthenticate[0]);
	}

	public ProxyAuthenticate getProxyAuthenticate(boolean first) throws SipException {
		return (ProxyAuthenticate) getHeader("Proxy-Authenticate", first);
	}

	public ProxyAuthenticate[] getProxyAuthenticates() throws SipException {
		return collect("Proxy-Authenticate", new ProxyAuthenticate[0]);
	}

	public boolean hasAuthorization() {
		return has("Authorization");
	}

	public Authorization[] getAuthorizations() throws SipException {
		return collect("Authorization", new Authorization[0]);
	}

	public void removeAuthorizations() throws SipException {
		removeHeaders("Authorization");
	}

	public boolean hasProxyAuthorization() {
		return has("Proxy-Authorization");
	}

	public ProxyAuthorization[] getProxyAuthorizations() throws SipException {
		return collect("Proxy-Authorization", new ProxyAuthorization[0]);
	}

	public void removeProxyAuthorizations() throws SipException {
		removeHeaders("Proxy-Authorization");
	}

	// ---------------------------------------------------------------- body

	public boolean hasBody() {
		// An empty array counts as no body.
		return body != null && body.length > 0;
	}

	/** @return the body, null if there is none */
	public byte[] getBodyAsBytes() {
		return body;
	}

	public String getBodyAsString() {
		// Always decodes as UTF-8, whatever the Content-Type says.
		return body != null ? new String(body, StandardCharsets.UTF_8) : null;
	}

	public ContentType getContentType() throws SipException {
		return (ContentType) getHeader("Content-Type", true);
	}

	public void setBody(byte[] body, String contentType) throws SipException {
		change();
		// The array is stored by reference; the printed Content-Length follows its length.
		this.body = body;
		// A null content type removes any existing Content-Type.
		if (contentType != null) {
			setHeader(new ContentType(contentType));
		} else {
			removeHeaders("Content-Type");
		}
	}

	public void setBody(String body, String contentType) throws SipException {
		setBody(body != null ? body.getBytes(StandardCharsets.UTF_8) : null, contentType);
	}

	public boolean hasContentLength() {
		// True when a Content-Length was parsed or set. It records only that the header existed;
		// printing uses the body length.
		return contentLength != -1;
	}

	/** @return the Content-Length header value, -1 if there is none */
	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) throws SipException {
		change();
		// Any int is accepted here; parseBody rejects negative values when reading.
		this.contentLength = contentLength;
	}

	/** Content-Length is printed even without a body (needed on streams). */
	public void forceContentLength() {
		// Only the cached text is cleared, without calling change, so the flag can be set on a
		// locked message too.
		forceContentLength = true;
		messageBytes = null;
	}

	// ---------------------------------------------------------------- printing

	byte[] generateMessage() {
		// Read at every generation, so the current transport-wide setting applies to each print.
		boolean shortForm = TransportManager.getUseSipShortForm();
		StringBuilder sb = new StringBuilder(512);
		writeStartLine(sb);
		sb.append("\r\n");
		for (SipHeader header : headers) {
			String name = header.getName();
			// Only names with a compact form are shortened; others print unchanged.
			if (shortForm && shortNames.containsKey(name)) {
				name = shortNames.get(name);
			}
			sb.append(name).append(": ").append(header.getBody()).append("\r\n");
		}
		int bodyLength = body != null ? body.length : 0;
		// The printed value is the actual body length, not the stored one. A message parsed with
		// 'Content-Length: 10' whose body was replaced by 4 bytes prints 4.
		if (bodyLength > 0 || contentLength != -1 || forceContentLength) {
			sb.append(shortForm ? "l" : "Content-Length").append(": ").append(bodyLength).append("\r\n");
		}
		// The blank line ending the headers is written even when there is no body.
		sb.append("\r\n");
		// Headers are encoded as UTF-8; the body is appended as raw bytes.
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		if (bodyLength == 0) {
			return head;
		}
		byte[] message = new byte[head.length + bodyLength];
		System.arraycopy(head, 0, message, 0, head.length);
		System.arraycopy(body, 0, message, head.length, bodyLength);
		return message;
	}

	/** The message text; kept while the message is locked, generated again otherwise. */
	public byte[] getMessageAsBytes() {
		// While unlocked the text is rebuilt on every call, since fields may change without going
		// through change; while locked it is built once.
		if (messageBytes == null || !readOnly) {
			messageBytes = generateMessage();
		}
		return messageBytes;
	}

	/** @return the length of the text last returned by getMessageAsBytes */
	public int getMessageLength() {
		// Uses the cached text when present, which for an unlocked message is the text from the
		// last print.
		return (messageBytes != null ? messageBytes : getMessageAsBytes()).length;
	}

	public void regenerateIfNeed() {
		// On a locked message this builds and keeps the text, so later sends reuse it.
		getMessageAsBytes();
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(getMessageAsBytes());
	}

	@Override
	public String toString() {
		return new String(getMessageAsBytes(), StandardCharsets.UTF_8);
	}

	/** One line for logs: the start line, CSeq and, if asked, the Call-ID. */
	public String toShortString(boolean withCallId) {
		// Begins with a space, and the start line follows without its CRLF.
		StringBuilder sb = new StringBuilder(" ");
		writeStartLine(sb);
		SipHeader cseq = getHeader("CSeq", true);
		if (cseq != null) {
			sb.append(" CSeq: ").append(cseq.getBody());
		}
		if (withCallId) {
			// With no Call-ID, getCallId returns null, which is appended as 'null'.
			sb.append(" Call-ID: ").append(getCallId());
		}
		return sb.toString();
	}
}
