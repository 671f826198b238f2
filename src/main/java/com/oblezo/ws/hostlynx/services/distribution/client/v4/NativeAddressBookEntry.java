package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;

/**
 * Address book entry of the version 4 distribution service.
 */
public class NativeAddressBookEntry extends BNativeAddressBookEntry {

    /**
     * Adds nothing to the base class and keeps a version 4 type name.
     */
    public NativeAddressBookEntry() {
    }
}
