package com.oblezo.android.pico.pelephone;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;

/**
 * Receives the results of the CMMS calls run by PelephoneLoginHandler.
 */
public interface PelephoneLoginGuiListener {

	public enum PelephoneResultState {
		SUCCESS, FAILURE
	}

	/**
	 * Gets the popup response itself instead of a result state.
	 */
	public void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode);

	public void onSignPopupResult(PelephoneResultState resultState, int errorCode);

	public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode);

	/**
	 * Gets the status value itself instead of a result state.
	 */
	public void onGetClientStatusResult(int status, int errorCode);
}
