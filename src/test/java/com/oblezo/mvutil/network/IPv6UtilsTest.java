package com.oblezo.mvutil.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.Test;

/**
 * IP literals as SIP and SDP carry them: parsed without name lookups, written in the
 * RFC 5952 short form.
 */
public class IPv6UtilsTest {

	@Test
	public void parsesOnlyIpLiterals() {
		// The result is the raw address: 4 bytes for IPv4, 16 for IPv6, with brackets and a zone
		// index accepted. A host name gives null instead of a lookup, as do an octet over 255 and
		// a three-part IPv4 form.
		assertEquals(4, IPv6Utils.parseIP("192.0.2.1").length);
		assertEquals(16, IPv6Utils.parseIP("[2001:db8::1]").length);
		assertEquals(16, IPv6Utils.parseIP("fe80::1%eth0").length);
		assertNull(IPv6Utils.parseIP("proxy.example.com"));
		assertNull(IPv6Utils.parseIP("192.0.2.256"));
		assertNull(IPv6Utils.parseIP("192.0.2"));
	}

	@Test
	public void writesShortForm() throws Exception {
		// Two runs of two zero groups: only the first is shortened to ::.
		assertEquals("2001:db8::1:0:0:1", IPv6Utils.toString(InetAddress.getByName("2001:db8:0:0:1:0:0:1")));
		// Runs of two and three zero groups: the longer one becomes ::.
		assertEquals("2001:0:0:1::1", IPv6Utils.toString(InetAddress.getByName("2001:0:0:1:0:0:0:1")));
		assertEquals("::1", IPv6Utils.toString(InetAddress.getByName("::1")));
		assertEquals("192.0.2.1", IPv6Utils.toString(InetAddress.getByName("192.0.2.1")));
		// Null in gives null out.
		assertNull(IPv6Utils.toString(null));
	}
}
