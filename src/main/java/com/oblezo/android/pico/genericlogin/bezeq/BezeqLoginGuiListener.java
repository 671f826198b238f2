package com.oblezo.android.pico.genericlogin.bezeq;

import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity.LoginCMSResult;

/**
 * Receives the results of the login phases run by BezeqLoginHandler.
 */
public interface BezeqLoginGuiListener {

	public enum ResultState {
		SUCCESS, FAILURE
	}

	/**
	 * loginCmsResult is 0 on success and also when the CMS gives no error code.
	 */
	public void onGetTokenResult(ResultState state, int loginCmsResult);

	public void onGetClientLanguageResourcesResult(ResultState state, int loginCmsResult);

	/**
	 * fullUpdatePushToken false means the token was not sent, because the customer is not logged
	 * in and activated.
	 */
	public void onUpdatePushTokenResult(ResultState state, int loginCmsResult, boolean isRegistered, boolean fullUpdatePushToken);

	/**
	 * cmsResult is non-null only when a version update blocks the login.
	 */
	public void onGetClrwResult(ResultState state, int loginCmsResult, LoginCMSResult cmsResult);

	public void onCloseActivity();
}
