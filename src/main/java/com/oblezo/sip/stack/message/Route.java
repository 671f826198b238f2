package com.oblezo.sip.stack.message;

public class Route extends SipAddress {

	public Route() {
		super("Route");
	}

	/** A route to the address of a Record-Route or Service-Route header, with its parameters. */
	public Route(SipAddress address) {
		// Takes clones of the source's name-addr and parameters, so later changes to one header
		// don't show in the other.
		super("Route", (NameAddress) address.getNameAddress().clone());
		parameters = address.getParametersClone();
	}
}
