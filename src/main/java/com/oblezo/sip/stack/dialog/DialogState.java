package com.oblezo.sip.stack.dialog;

/**
 * States of a dialog.
 */
public enum DialogState {
	/**
	 * Each change is reported as an old and new pair through DialogStateChangedCallback.
	 */
	CREATED, OPENING, EARLY, OPEN, MODIFYING, TERMINATED
}
