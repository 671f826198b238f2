package com.oblezo.sip.stack.transport;

import java.net.InetSocketAddress;

/**
 * Gives the public address (NAT binding) of a local UDP address, used in local Via and Contact.
 */
public interface NATBindingInterface {

	public InetSocketAddress getSipBinding(InetSocketAddress localAddress);
}
