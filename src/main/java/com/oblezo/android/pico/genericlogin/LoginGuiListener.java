package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.pico.login.UPCLoginActivity;

/**
 * Receives the results of the generic login phases run by LoginHandler.
 */
public interface LoginGuiListener {

    /**
     * Each callback reports one phase. state tells success or failure, and the int carries a code
     * alongside it.
     */
    public enum ResultState {
        SUCCESS, FAILURE
    }

    public void onGetTokenResult(ResultState state, int result);

    public void onGetClientLanguageResourcesResult(ResultState state, int result);

    public void onAuthenticateResult(ResultState state, int result);

    public void onActivateResult(ResultState state, int result);

    public void onGetClrwResult(ResultState state, int result, UPCLoginActivity.LoginResult loginResult);

    public void onUpdatePushTokenResult(ResultState state, int result, boolean isRegistered);

    public void openTCScreen();
}
