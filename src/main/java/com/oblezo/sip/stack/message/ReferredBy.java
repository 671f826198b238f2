package com.oblezo.sip.stack.message;

public class ReferredBy extends SipAddress {

	public ReferredBy() {
		super("Referred-By");
	}
}
