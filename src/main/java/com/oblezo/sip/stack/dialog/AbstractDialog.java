package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The <tt>Dialog</tt> abstacrt class is the base class for any type of <tt>Dialog</tt>. The <tt>Dialog</tt> class represents
 * single "non-blocking" communication context between two endpoints. Has its uniue identificator (<tt>Id</tt>) per dialog.</p>
 *
 * The <tt>Dialog</tt> is <b>stateful</b> object. The state of the dialog depends on its nature and can be modified (depends as well)
 * by incoming or outgoing <i>SipRequest</i> or <i>SipResponse</i>.</p>
 *
 */
public abstract class AbstractDialog implements TransportErrorInterface {

  /**
   * Every DialogId under which this dialog is registered in DialogManager.dialogsTable;
   * DialogManager changes it only while holding the table's lock.
   */
  ArrayList<DialogId> tableIds = new ArrayList<DialogId>(); // Usefull for atomic clearAllIds, iterateAllIds
  TransportInfo outboundProxy;
  Object userData;
  Object userData2;
  SipURL remoteTarget = null;
  Contact localTarget4 = null;
  Contact localTarget6 = null;
  DialogId dialogId;
  DialogState state = DialogState.CREATED;
  DialogSubstate switchStateReason = DialogSubstate.INIT;
  boolean closeCalled;
  DialogStateChangedCallback dialogStateChangedCallback;
  /**
   * Holds the OPEN start timestamp while the dialog is open, then the elapsed milliseconds once it
   * is terminated; values above 1000000000000 are taken as timestamps.
   */
  long workTime; // 0 = dialog nerver switched into OPEN state

  public abstract void incomingMessage(SipMessage message, TransportInfo ti) throws SipException;

  public abstract void timeoutCallback();

  public abstract void clean();

  @Override
  public abstract void transportError(Throwable e);

  /**
   * Returns request URI for next request within the dialog
   */
  public SipURL getRemoteTarget() {
    return remoteTarget;
  }

  public void setRemoteTarget(SipURL remoteTarget) {
    this.remoteTarget = remoteTarget;
  }

  /**
   * Returns the Contact field to be used in request messages that are sent to remote party
   */
  public Contact getLocalTarget(boolean isIPv6) {
    return isIPv6 ? localTarget6 : localTarget4;
  }

  public void setLocalTarget(boolean isIPv6, Contact localTarget) {
    if (isIPv6)
      this.localTarget6 = localTarget;
    else
      this.localTarget4 = localTarget;
  }

  public void setLocalTarget(Contact localTarget) {
    this.localTarget6 = localTarget;
    this.localTarget4 = localTarget;
  }

  public TransportInfo getOutboundProxy() {
    return outboundProxy;
  }

  public void setOutboundProxy(TransportInfo outboundProxy) {
    this.outboundProxy = outboundProxy;
  }

  public void setDialogStateChangedCallback(DialogStateChangedCallback dialogStateChangedCallback) {
    this.dialogStateChangedCallback = dialogStateChangedCallback;
  }

  public DialogStateChangedCallback getDialogStateChangedCallback() {
    return this.dialogStateChangedCallback;
  }

  boolean isIdsEmpty() {
    return tableIds.size() == 0;
  }

  void clearIds() {
    tableIds.clear();
  }

  Iterator<DialogId> iteratorIds() {
    return tableIds.iterator();
  }

  void addIds(DialogId dialogId) {
    tableIds.add(dialogId);
  }

  boolean idsContains(DialogId dialogId) {
    return (tableIds.contains(dialogId));
  }

  /**
   * Getter for <b>{@link #state}</b> attibute
   *
   * @return  The current dialog's state <i>(see ({@link DialogState}</i>)
   */
  public DialogState getState() {
    // Once closeCalled is set, TERMINATED is reported whatever the stored state is.
    return closeCalled ? DialogState.TERMINATED : state;
  }

  /**
   * Getter for <b>{@link #switchStateReason}</b> attibute
   *
   * @return  The current dialog's switchStateReason <i>(see ({@link DialogSubstate})</i>)
   */
  public DialogSubstate getSwitchStateReason() {
    return switchStateReason;
  }

  /**
   * Setter for <b>{@link #state}</b> attribute.
   *
   * Notifies the registered {@link DialogStateChangedCallback} about the change.
   */
  public void setState(DialogState ds, DialogSubstate switchStateReason) {
    DialogState dsOld = state;
    state = ds;
    this.switchStateReason = switchStateReason;

    // The work-time clock starts on the first switch to OPEN and is frozen on TERMINATED, before
    // the callback runs, so the callback already sees the final duration.
    if (ds == DialogState.OPEN)
      startWorkTime();
    else if (ds == DialogState.TERMINATED)
      stopWorkTime();

    // The callback field is read once into a local so a concurrent setter cannot make it null
    // between the check and the call.
    DialogStateChangedCallback dscc = dialogStateChangedCallback;
    if (dscc != null)
      dscc.dialogStateChanged(this, dsOld, ds, switchStateReason);
  }

  /**
   * Getter for <b>{@link #dialogId}</b> attribute
   *
   * @return  The current dialog dialogId
   */
  public DialogId getDialogId() {
    return dialogId;
  }

  /**
   * @see #userData
   */
  public Object getUserData() {
    return userData;
  }

  /**
   * @see #userData
   */
  public void setUserData(Object userData) {
    this.userData = userData;
  }

  /**
   * @see #userData2
   */
  public Object getUserData2() {
    return userData2;
  }

  /**
   * @see #userData2
   */
  public void setUserData2(Object userData) {
    this.userData2 = userData;
  }

  private void startWorkTime() {
    // A later re-open leaves the first start time in place.
    if (workTime == 0L) { // 0L - final initialization value
      workTime = System.currentTimeMillis();
    }
  }

  private void stopWorkTime() {
    // Only a start timestamp is turned into a duration, so terminating twice, or terminating a
    // dialog never opened, leaves workTime unchanged.
    if (workTime >= 1000000000000L) {  // 1T (1 trillion)
      workTime = System.currentTimeMillis() - workTime;
    }
  }

  /**
   * @return elapsed time while the dialog is open, the final duration once it was terminated,
   *         0 if the dialog never switched into 'OPEN' state
   */
  public int getWorkTime() {
    // While open this gives now minus start, cast to int; a dialog open about 24.8 days or longer
    // would overflow the int.
    return (workTime > 1000000000000L ? // 1T (1 trillion)
      (int) (System.currentTimeMillis() - workTime) :
      (int) workTime);
  }

  /**
   * @return true if the value holds a duration rather than a start timestamp; false otherwise
   */
  public boolean isWorkTimeFilled() {
    // Zero counts as filled, so a dialog that never opened reports true with a duration of 0.
    return (workTime >= 0L && workTime <= 1000000000000L);  // 1T (1 trillion)
  }

}
