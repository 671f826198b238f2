package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * This class represents a job used for hanling <tt>session-timeout</tt> through
 * SIP-Timer utility
 *
 * @see Dialog
 */

public class SessionTimerJob extends MVTimerJob {

  /**
   * Retry period in ms for starting the refresher; it is shared by every SessionTimerJob.
   */
  static int repeatTime = 5000;
  Dialog dialog;
  long timeout = 0L;

  /**
   * Used to set Repeat Time
   */
  public static void setRepeatTime(int repTime) {
    repeatTime = repTime;
  }

  /**
   * Class constructor
   *
   * @param dlg the dialog instance related to current timer-job
   */
  public SessionTimerJob(Dialog dlg) {
    super(false,true);
    dialog = dlg;
  }

  /**
   * Class constructor
   *
   * @param dlg the dialog instance related to current timer-job
   */
  public SessionTimerJob(Dialog dlg, long timeout) {
    super(false,true);
    dialog = dlg;
    this.timeout = timeout;
  }

  public long getTimeout() {
    return timeout;
  }

  public int getTimeUntilRefresher() {
    // Time until refresh exists only while a terminate timeout is still pending; after the refresh
    // starts, the remaining leftoverTime is time until BYE.
    return (timeout != 0 ?
      (int) leftoverTime() : 0);
  }

  public int getTimeUntilBye() {
    return (timeout != 0 ?
      (int) timeout :
      (int) leftoverTime());
  }

  @Override
  public String toString() {
    return isCancelled() ? " SessionTimer: canceled" :
      timeout == 0 ? " SessionTimer: terminate after: " + leftoverTime() :
        " SessionTimer: refresh after: " + leftoverTime() + " terminate after:" + timeout;
  }

  /**
   * Implementation of the {@link MVTimerJob#process()} method.
   * While a terminate timeout is pending, this method tries to start the
   * session refresher (retrying every repeatTime); otherwise it terminates the session
   */
  @Override
  public long process() {
    long time;
    if (timeout != 0) {
      // Once the refresher starts, the job waits the rest of the timeout and then terminates.
      if (dialog.sessionTimerStartRefresher()) {
        time = timeout;
        timeout = 0;
      } else {
        // Each failed attempt uses up repeatTime of the remaining timeout; it is kept at 10
        // instead of 0, so the job keeps retrying rather than switching to the terminate branch.
        timeout -= repeatTime;
        if (timeout <= 0)
          timeout = 10;
        time = repeatTime;
      }
    } else {
      dialog.sessionTimerTerminateSession();
      time = 0L;
    }
    return time;
  }
}
