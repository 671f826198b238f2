package com.oblezo.android.pico.genericlogin.gvt;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

/**
 * Receives the results of the GVT login phases run by GVTLoginHandler and the GVT screens.
 */
public interface GVTLoginGuiListener {

    public enum ResultState {
        SUCCESS, FAILURE
    }

    public void onGetTokenResult(ResultState state, int loginCmsResult);

    public void onGetNumberManipulationResourcesResult(ResultState state, int loginCmsResult);

    public void onGetClientLanguageResourcesResult(ResultState state, int loginCmsResult);

    public void onGetPortalWebpageResult(ResultState state, int loginCmsResult);

    /**
     * Validation reports the mobile numbers found, plus a failure reason and an error code apart
     * from loginCmsResult.
     */
    public void onValidateResult(ResultState state, int loginCmsResult, List<String> mobileNumbers,
                OperationFailureReasons reason, int errorCode);

    public void onActivateResult(ResultState state, int loginCmsResult);

    public void onUpdatePushTokenResult(ResultState state, int loginCmsResult, boolean isRegistered);

    public void onGetClrwResult(ResultState state, int loginCmsResult, UPCLoginActivity.LoginResult loginResult);

    public void onUpdateUserDataResult(ResultState state, int loginCmsResult);

    /**
     * Lets a GVT screen ask the host to close the activity.
     */
    public void onCloseActivity();
}
