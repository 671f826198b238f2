package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Via header: "SIP/2.0/transport host[:port]" and parameters (branch, received, rport, maddr).
 */
public class Via extends SipHeaderWithParam {

	String protocol = "SIP/2.0";
	String transport;
	String host;
	/**
	 * -1 means no port; hasPort and generateBody treat 0 the same way.
	 */
	int port = -1;

	Via() {
		super("Via");
	}

	/** @param port -1 for none */
	public Via(String transport, String host, int port) {
		super("Via");
		this.transport = transport;
		this.host = host;
		this.port = port;
	}

	public String getTransport() {
		return transport;
	}

	public String getHost() {
		return host;
	}

	/** @return the sent-by port, or -1 if absent */
	public int getPort() {
		return port;
	}

	public boolean hasPort() {
		return port > 0;
	}

	public String getBranch() {
		return getParameter("branch");
	}

	public void setBranch(String branch) throws SipException {
		setParameter("branch", branch);
	}

	public void setReceived(String received) throws SipException {
		setParameter("received", received);
	}

	public String getMAddr() {
		return getParameter("maddr");
	}

	public boolean hasMAddr() {
		return hasParameter("maddr");
	}

	public boolean hasRPort() {
		return hasParameter("rport");
	}

	public boolean hasRPortWithoutValue() {
		String rport = getParameter("rport");
		// An rport given without a value reads back as "", which differs from null for an absent
		// rport.
		return rport != null && rport.length() == 0;
	}

	/** @return the rport value, or -1 when rport is absent or has no value */
	public int getRPort() {
		String rport = getParameter("rport");
		if (rport == null || rport.length() == 0) {
			return -1;
		}
		try {
			// A non-numeric rport gives -1 rather than an exception.
			return Integer.parseInt(rport);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Adds "rport" without value, asking the server to fill in the source port (RFC 3581). */
	public void setRPort() throws SipException {
		setParameter("rport", null);
	}

	public void setRPort(int rport) throws SipException {
		setParameter("rport", Integer.toString(rport));
	}

	@Override
	protected String generateBody() {
		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append('/').append(transport).append(' ').append(host);
		// A port of 0 or -1 is left out of the sent-by.
		if (port > 0) {
			sb.append(':').append(port);
		}
		writeParameters(sb);
		return sb.toString();
	}

	private static String readProtocolPart(ParseState ps) throws SipException {
		ps.skipSpaces();
		// Each part must end at '/', a space or a tab, so "SIP/2.0/UDP host" works because a space
		// follows the transport.
		int end = ps.indexFirstOf("/ \t");
		if (end == -1 || end == ps.pos) {
			throw new SipException("Bad Via sent-protocol: " + ps.toDebugString());
		}
		String part = ps.substring(ps.pos, end);
		ps.pos = end;
		ps.skipSpaces();
		return part;
	}

	void parse(ParseState ps) throws SipException {
		String name = readProtocolPart(ps);
		if (!ps.skipChar('/')) {
			throw new SipException("Bad Via sent-protocol: " + ps.toDebugString());
		}
		String version = readProtocolPart(ps);
		if (!ps.skipChar('/')) {
			throw new SipException("Bad Via sent-protocol: " + ps.toDebugString());
		}
		// The name and transport are upper-cased and the version is kept: "sip/2.0/udp" gives
		// protocol "SIP/2.0" and transport "UDP".
		transport = readProtocolPart(ps).toUpperCase();
		protocol = name.toUpperCase() + "/" + version;
		ps.skipSpaces();
		int end;
		// An IPv6 reference keeps its brackets in host, and its inner colons are not taken as the
		// port.
		if (ps.isChar('[')) {
			end = ps.indexOf(']');
			if (end == -1) {
				throw new SipException("Bad Via IPv6 host: " + ps.toDebugString());
			}
			// Moves past ']' so that it belongs to the host.
			end++;
		} else {
			// The host ends at the port colon, a parameter, the next Via value, or whitespace.
			end = ps.indexFirstOf(":;, \t");
			if (end == -1) {
				end = ps.length();
			}
		}
		if (end == ps.pos) {
			throw new SipException("Via without host: " + ps.toDebugString());
		}
		host = ps.substring(ps.pos, end);
		ps.pos = end;
		ps.skipSpaces();
		if (ps.skipChar(':')) {
			ps.skipSpaces();
			end = ps.indexFirstOf(";, \t");
			if (end == -1) {
				end = ps.length();
			}
			try {
				// An empty or non-numeric port raises SipException; the value is not
				// range-checked.
				port = Integer.parseInt(ps.substring(ps.pos, end));
			} catch (NumberFormatException e) {
				throw new SipException("Bad Via port: " + ps.toDebugString());
			}
			ps.pos = end;
		}
		parseParameters(ps, false);
	}
}
