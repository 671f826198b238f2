package com.oblezo.android.pico.paltel;

/**
 * Receives the results of the CMMS login phases run by PaltelLoginHandler.
 */
public interface PaltelLoginGuiListener {

	/**
	 * Each callback reports SUCCESS or FAILURE; all but the language resources one also carry an
	 * error code.
	 */
	public enum ResultState {
		SUCCESS, FAILURE
	}

	/**
	 * The only callback here without an error code.
	 */
	public void onGetClientLanguageResourcesResult(ResultState resultState);

	public void onGetDomainByMDN(ResultState resultState, int errorCode);

	public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String extra);

	public void onReSendResult(ResultState resultState, int errorCode);

	public void onDownloadVocaFiles(ResultState resultState, int errorCode);

	public void onGetUserByLoginResult(ResultState resultState, int errorCode);

	public void onReassignDeviceResult(ResultState resultState, int errorCode);

	/**
	 * Also passes back the phone number the signup was made with.
	 */
	public void onSignupResult(String phoneNumber, ResultState resultState, int errorCode);

	public void onLoginResult(ResultState resultState, int errorCode);
}
