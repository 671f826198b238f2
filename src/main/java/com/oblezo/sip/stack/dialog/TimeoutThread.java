package com.oblezo.sip.stack.dialog;

/**
 * Runs the timeout callback of a dialog on its own thread, so the timer thread is not held up by
 * dialog work.
 *
 * @see DialogTimeoutJob
 */
public class TimeoutThread extends Thread {

  AbstractDialog dialog;

  public TimeoutThread(AbstractDialog dialog) {
    // Every instance has the same name, so thread dumps show its role but not its dialog.
    super("DialogTimeoutThread");
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.timeoutCallback();
  }
}
