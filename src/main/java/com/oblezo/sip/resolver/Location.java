/*
 * Holds one resolved SIP destination: its address, its port, a normalized upper-case transport,
 * and the priority and weight used later for ordering. Equality and hashing ignore priority and
 * weight, so two entries with the same address, port and transport count as duplicates.
 */
package com.oblezo.sip.resolver;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

public class Location 
{
	final InetAddress address;
	final int port;
	final String transport;
	final int priority;
	final int weight;
	
	public Location(InetAddress address, int port, String transport, String protocol, int priority, int weight)
	{
		this.address = address;
		this.port = port;
		// For sips a missing or "tcp" transport becomes "tls" and "ws" becomes "wss"; the
		// upper-casing below then yields e.g. "TLS", and a null transport outside sips becomes
		// "UDP".
		if ("sips".equals(protocol)) {
			if (transport == null || "tcp".equals(transport)) {
				transport = "tls";
			}
			if ("ws".equals(transport)) {
				transport = "wss";
			}
		}
		this.transport = transport != null ? transport.toUpperCase() : "UDP";
		this.priority = priority;
		this.weight = weight;
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String getTransport()
	{
		return transport;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public int getWeight()
	{
		return weight;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Location location = (Location) o;

		if (port != location.port) return false;
		// Addresses are compared as raw byte arrays, so a 4-byte and a 16-byte address never
		// match.
		if (!Arrays.equals(address.getAddress(), location.address.getAddress())) return false;
		if (!transport.equals(location.transport)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(address.getAddress());
		result = 31 * result + port;
		result = 31 * result + (transport != null ? transport.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(transport);
		sb.append('/');
		// IPv6 literals are bracketed so the colon before the port stays unambiguous, giving the
		// form "TCP/[v6 address]:5060".
		boolean ip6 = address instanceof Inet6Address;
		if (ip6) sb.append('[');
		sb.append(address.getHostAddress());
		if (ip6) sb.append(']');
		sb.append(':').append(port);
		return sb.toString();
	}
}
