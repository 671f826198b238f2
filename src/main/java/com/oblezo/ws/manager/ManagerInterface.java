package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * What every generation of the CMS client offers (see CmsWrapper). A call that fails returns null
 * and leaves its error in getLastErrorFromCMS.
 */
public interface ManagerInterface {

    /**
     * This takes the base urls of the distribution and token services and the branch name.
     */
    void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName);

    BTokenResultWrapper getToken();

    BCombinedLoginResultWrapper combinedLogin();

    BKeepAliveResultWrapper keepAlive();

    BSmsResultWrapper sendSms(String message, String to);

    BTriggerCallbackResultWrapper triggerCallback(String destinationNumber);

    BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries,
            boolean triggerViralDistribution);

    /**
     * This holds the error of a failed call; a null result from another method is explained here.
     */
    BCmsError getLastErrorFromCMS();

    void setUniqueUserIdentifier(String uniqueUserIdentifier);

    String getUniqueUserIdentifier();

    /**
     * UnsupportedCmsManager returns -1 here and from getLoginMethod.
     */
    int getKeepAliveSecondsInterval();

    int getLoginMethod();
}
