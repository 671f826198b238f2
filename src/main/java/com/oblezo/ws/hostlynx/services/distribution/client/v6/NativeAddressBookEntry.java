package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

/**
 * Address book entry of the version 6 distribution service.
 */
public class NativeAddressBookEntry extends BNativeAddressBookEntry {

    public NativeAddressBookEntry() {
    }
}
