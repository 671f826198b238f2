package com.fenrirel.brilliant.com.bd;

import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host stand-in for the device's network: its (wifi) interface has the address 127.0.0.1 and
 * no IPv6 address, so the app's SIP and RTP traffic stays on this machine's loopback, where
 * kamailio and the far end listen.
 */
@Implements(NetworkUtils.class)
public class ShadowNetworkUtils {

	@Implementation
	protected static InetAddress getLocalIPAddress(boolean wifi, boolean ipv6) throws UnknownHostException {
		// A null IPv6 address tells the app there is none; the wifi flag is ignored, so every
		// interface asked for gets loopback.
		return ipv6 ? null : InetAddress.getByName("127.0.0.1");
	}
}
