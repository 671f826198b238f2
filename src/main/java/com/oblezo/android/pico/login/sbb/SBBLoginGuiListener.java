package com.oblezo.android.pico.login.sbb;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;

import java.util.List;

/**
 * Receives the results of the login phases run by SBBLoginHandler.
 */
public interface SBBLoginGuiListener {

	/**
	 * errorCode comes with the result state; its meaning is set by the login handler.
	 */
	public void onLoginResult(ResultState resultState, int errorCode);

	public void onSignupResult(String phoneNumber, ResultState resultState, int errorCode);

	public void onReSendResult(ResultState resultState, int errorCode);

	/**
	 * alreadyInstalled and validateStatusDescription add detail from the validation step.
	 */
	public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String validateStatusDescription);

	public void onGetClientLanguageResourcesResult(ResultState resultState);

	public void onRetrieveClientLanguagesResult(ResultState resultState);

	public void onGetDomainList(ResultState resultState, List<DomainListObject> domainList);
}
