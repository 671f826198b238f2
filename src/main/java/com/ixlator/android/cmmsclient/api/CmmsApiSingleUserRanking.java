package com.ixlator.android.cmmsclient.api;

/**
 * One application user's current ranking, as listed in CmmsApiContactsRanking, with that user's id
 * and primary number.
 */
public class CmmsApiSingleUserRanking extends BaseCmmsObject {

    private final long userId;
    private final String primaryPhoneNumber;
    private final int currentRanking;

    public CmmsApiSingleUserRanking(long userId, String primaryPhoneNumber, int currentRanking) {
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.currentRanking = currentRanking;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }
}
