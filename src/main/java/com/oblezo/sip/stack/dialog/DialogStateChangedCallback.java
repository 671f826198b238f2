package com.oblezo.sip.stack.dialog;

/**
 * Told about each state change of a dialog.
 */
public interface DialogStateChangedCallback {

	/**
	 * reason gives, as a substate, why the state changed.
	 */
	public void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState newState,
			DialogSubstate reason);
}
