package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One contact of the device address book as sent for sync; the lists are copied, and a null list
 * is kept as an empty one.
 */
public class CmmsApiRawAddressBookEntry extends BaseCmmsObject {

    /**
     * A String here, unlike the int entry id of CmmsApiApplicationUserAddressBookEntry.
     */
    private final String nativeEntryId;
    /**
     * Names are stored as given and may be null.
     */
    private final String firstName;
    private final String lastName;
    private final String middleName;
    private final List<String> emailAddresses = new ArrayList<>();
    private final List<String> phoneNumbers = new ArrayList<>();

    public CmmsApiRawAddressBookEntry(String nativeEntryId, String firstName, String lastName,
                                      String middleName, List<String> emailAddresses,
                                      List<String> phoneNumbers) {
        this.nativeEntryId = nativeEntryId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        // Null elements inside a list are copied as they are.
        if (emailAddresses != null)
            this.emailAddresses.addAll(emailAddresses);
        if (phoneNumbers != null)
            this.phoneNumbers.addAll(phoneNumbers);
    }

    public String getNativeEntryId() {
        return nativeEntryId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    /**
     * Never null and read-only. Changes to the caller's original list do not show here.
     */
    public List<String> getEmailAddresses() {
        return Collections.unmodifiableList(emailAddresses);
    }

    public List<String> getPhoneNumbers() {
        return Collections.unmodifiableList(phoneNumbers);
    }
}
