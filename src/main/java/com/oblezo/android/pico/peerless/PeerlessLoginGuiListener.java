package com.oblezo.android.pico.peerless;

/**
 * Receives the results of the login phases run by PeerlessLoginHandler.
 */
public interface PeerlessLoginGuiListener {

    /**
     * Callbacks report SUCCESS or FAILURE with an error code.
     */
    public enum ResultState {
        SUCCESS, FAILURE
    }

    /**
     * The only callback here without an error code.
     */
    public void onGetClientLanguageResourcesResult(ResultState resultState);

    public void onGetUserCredantials(ResultState resultState, int errorCode);

    public void onGetUserByLogin(ResultState resultState, int errorCode);

    public void onLoginResult(ResultState resultState, int errorCode);

    public void onAddressBookRecordsResult(ResultState resultState, int errorCode);

    public void onSilentLoginResult(ResultState resultState, int errorCode);
}
