package com.oblezo.sip.resolver;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves a SIP host into ordered locations.
 */
public interface SipDnsResolverInterface {

	/**
	 * UnknownHostException reports a host that cannot be resolved; ipPref selects the families.
	 */
	public List<Location> lookup(IpPref ipPref, String protocol, String host, int port, String transport)
			throws UnknownHostException;
}
