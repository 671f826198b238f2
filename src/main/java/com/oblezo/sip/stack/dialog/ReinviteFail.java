package com.oblezo.sip.stack.dialog;

/**
 * Why a re-INVITE or UPDATE failed.
 */
public enum ReinviteFail {
	/**
	 * Passed to OpenDialogCallbacks.reinviteFail, together with the message that ended the
	 * attempt, if there was one.
	 */
	RECEIVE_NON_OK, AUTHORIZATION, CANCELED, RESPONSE_TIMEOUT, PROCEEDING_TIMEOUT, TRANSPORT_ERROR
}
