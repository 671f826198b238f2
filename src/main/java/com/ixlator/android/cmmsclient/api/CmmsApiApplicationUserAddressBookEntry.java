package com.ixlator.android.cmmsclient.api;

/**
 * One number of the user's address book that belongs to an application user.
 */
public class CmmsApiApplicationUserAddressBookEntry extends BaseCmmsObject {

    /**
     * An int here, while CmmsApiRawAddressBookEntry carries the native entry id as a String.
     */
    private final int nativeEntryId;
    private final String nativePhoneNumber;
    /**
     * Keeps both the number as stored on the device and its E.164 form.
     */
    private final String e164PhoneNumber;
    private final boolean primaryNumber;
    private final String primaryPhoneNumber;
    private final long userId;
    private final boolean blockCall;
    private final boolean blockChat;

    /**
     * Takes eight positional values. blockCall and blockChat are adjacent booleans, so swapping
     * them still compiles. All fields are final.
     */
    public CmmsApiApplicationUserAddressBookEntry(int nativeEntryId, String nativePhoneNumber,
                                                  String e164PhoneNumber, boolean primaryNumber,
                                                  String primaryPhoneNumber, long userId,
                                                  boolean blockCall, boolean blockChat) {
        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.primaryNumber = primaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    public int getNativeEntryId() {
        return nativeEntryId;
    }

    public String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public boolean isPrimaryNumber() {
        return primaryNumber;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }
}
