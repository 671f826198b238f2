package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The address book numbers that belong to application users, copied from the constructor argument.
 */
public class CmmsApiAddressBookSyncResponse extends BaseCmmsObject {

    private final List<CmmsApiApplicationUserAddressBookEntry> entries = new ArrayList<>();

    public CmmsApiAddressBookSyncResponse(List<CmmsApiApplicationUserAddressBookEntry> entries) {
        // A null list throws here. The copy ignores later changes to the caller's list.
        this.entries.addAll(entries);
    }

    public List<CmmsApiApplicationUserAddressBookEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
