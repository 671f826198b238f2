package com.ixlator.android.cmmsclient.api;

/**
 * Blocks (or, with both flags false, unblocks) calls and chat from one contact, named by user id
 * and phone number, an additional identity's number, or a social id.
 */
public class CmmsApiBlackListManipulationInstruction extends BaseCmmsObject {

    /**
     * A long, so it cannot be null. A contact named only by a phone number or social id still
     * carries some value here.
     */
    private final long userId;
    private final String primaryPhoneNumber;
    private final boolean blockCall;
    private final boolean blockChat;
    private final String contactType;
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;

    /**
     * Values are stored as given. Nothing checks that the ones for the chosen way of naming the
     * contact are set or that the others are empty.
     */
    public CmmsApiBlackListManipulationInstruction(long userId, String primaryPhoneNumber, boolean blockCall,
                                                   boolean blockChat, String contactType,
                                                   String alternativeIdentityPhoneNumber, String socialId,
                                                   String socialType) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.contactType = contactType;
        this.alternativeIdentityPhoneNumber = alternativeIdentityPhoneNumber;
        this.socialId = socialId;
        this.socialType = socialType;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public String getContactType() {
        return contactType;
    }

    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }
}
