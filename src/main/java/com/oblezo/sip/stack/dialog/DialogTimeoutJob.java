package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * This class represents a job used for executing a <tt>TimeoutThread</tt> through
 * <b>SIP-Timer</b> utility
 *
 * @see TimeoutThread
 */
public class DialogTimeoutJob extends MVTimerJob {

  AbstractDialog dialog;

  /**
   * Class constructor
   */
  public DialogTimeoutJob(AbstractDialog dialog) {
    // Returning 0 from process() means the job is not rescheduled.
    super(false,false);
    this.dialog = dialog;
  }

  /**
   * Implementation of the {@link MVTimerJob#process()} method.
   * This method starts a <tt>TimeoutThread</tt> for the dialog
   */
  @Override
  public long process() {
    // The timeout callback runs on its own thread, so the timer thread is not held up by dialog
    // work.
    TimeoutThread tt = new TimeoutThread(dialog);
    tt.start();
    return 0;
  }
}
