package com.oblezo.sip.stack.message;

public class RecordRoute extends SipAddress {

	public RecordRoute() {
		super("Record-Route");
	}
}
