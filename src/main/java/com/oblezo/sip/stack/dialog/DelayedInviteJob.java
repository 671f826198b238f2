package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.MVTimerJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a job used for handing a re-INVITE that came while the dialog was busy
 * back to the dialog through <b>SIP-Timer</b> utility
 */
public class DelayedInviteJob extends MVTimerJob {

  private final static Logger log = LoggerFactory.getLogger("Dialog");

  Dialog dialog;
  SipRequest invite;
  TransportInfo ti;

  /**
   * Class constructor
   */
  public DelayedInviteJob(Dialog dialog, SipRequest invite, TransportInfo ti) {
    super(false, false);
    this.dialog = dialog;
    this.invite = invite;
    this.ti = ti;
  }

  /**
   * Passes the re-INVITE to the dialog again; delayedInvite is still set then, so it is handled
   * at once, and is cleared afterwards.
   */
  @Override
  public long process() {
    // Throwable is caught so the flag below is always cleared; otherwise the dialog would keep
    // delayedInvite set.
    try {
      dialog.incomingMessage(invite, ti);
    } catch (Throwable e) {
      log.error("delayed re-INVITE error", e);
    }
    // Cleared under the dialog's monitor, so threads that synchronize on the dialog see the
    // change.
    synchronized (dialog) {
      dialog.delayedInvite = false;
    }
    return 0;
  }
}
