package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rankings are copied from the constructor argument.
 */
public class CmmsApiContactsRanking extends BaseCmmsObject {

    private final List<CmmsApiSingleUserRanking> applicationUserRankings = new ArrayList<>();

    public CmmsApiContactsRanking(List<CmmsApiSingleUserRanking> applicationUserRankings) {
        // A null list throws here. The copy ignores later changes to the caller's list.
        this.applicationUserRankings.addAll(applicationUserRankings);
    }

    public List<CmmsApiSingleUserRanking> getApplicationUserRankings() {
        return Collections.unmodifiableList(applicationUserRankings);
    }
}
