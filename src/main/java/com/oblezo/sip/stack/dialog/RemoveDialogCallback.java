package com.oblezo.sip.stack.dialog;

/**
 * Told about each dialog that DialogManager removes.
 */
public interface RemoveDialogCallback {

	public void removeDialog(AbstractDialog dialog);
}
