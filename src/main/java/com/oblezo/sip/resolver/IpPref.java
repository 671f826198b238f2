package com.oblezo.sip.resolver;

/**
 * Which IP families a lookup returns, and in which order.
 */
public enum IpPref {
	/**
	 * Every lookup takes exactly one of these four values.
	 */
	IPv4, IPv6, IPv4or6, IPv6or4
}
