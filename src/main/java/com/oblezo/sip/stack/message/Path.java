package com.oblezo.sip.stack.message;

public class Path extends SipAddress {

	public Path() {
		super("Path");
	}
}
