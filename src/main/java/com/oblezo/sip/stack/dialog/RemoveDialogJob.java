package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * This class represents a job used for executing a <tt>RemoveDialog</tt> through
 * <b>SIP-Timer</b> utility
 *
 * @see DialogManager
 */
public class RemoveDialogJob extends MVTimerJob {

  AbstractDialog dialog;

  /**
   * Class constructor
   */
  public RemoveDialogJob(AbstractDialog dialog) {
    super(false,false);
    this.dialog = dialog;
  }

  @Override
  public String toString() {
    // leftoverTime() is the time left until the dialog is removed.
    return isCancelled() ? " RemoveDialog: canceled" : " RemoveDialog after: " + leftoverTime();
  }

  /**
   * Implementation of the {@link MVTimerJob#process()} method.
   * This method do remove dialog from the DialogManager
   */
  @Override
  public long process() {
    // Runs once; removeDialog does nothing further for a dialog whose ids are already gone.
    DialogManager.removeDialog(dialog);
    return 0;
  }
}
