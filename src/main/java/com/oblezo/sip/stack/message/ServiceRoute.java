package com.oblezo.sip.stack.message;

/**
 * One Service-Route value. A list line is split into one header per value, because Service-Route
 * is in SipMessage.listHeaders.
 */
public class ServiceRoute extends SipAddress {

	public ServiceRoute() {
		super("Service-Route");
	}
}
