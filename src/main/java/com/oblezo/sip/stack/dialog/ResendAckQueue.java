/*
 * Holds sent ACK requests for a while so that one can be sent again when it is asked for by its
 * CSeq number. Entries sit newest first, and each add or prolong puts an expiry of now plus
 * KEEP_TIME at the head, so expiries fall from head to tail and the tail always expires first. One
 * CleaningJob at a time is scheduled for the tail; it drops the tail and waits for the next one.
 * cleaningJob goes back to null once the list is empty, so the next add schedules a new job, and
 * the list and job share the queue object's lock.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResendAckQueue {

  /**
   * Milliseconds an ACK is kept after it is added or prolonged.
   */
  static final int KEEP_TIME = 8000;
  /**
   * A saved ACK is prolonged on its first five finds; from the sixth find on it is still resent,
   * but its expiry stays.
   */
  static final int MAX_PROLONG_COUNTER = 5;
  private final static Logger log = LoggerFactory.getLogger("ResendAck");
  private final List<SavedAck> list = new ArrayList<SavedAck>();
  private CleaningJob cleaningJob;

  public ResendAckQueue() {

  }

  public synchronized void add(SipRequest ack, TransportInfo ti) throws SipException {
    // For example, an ACK added at t=1000 ms is kept until 9000 ms unless it is prolonged.
    long saveUpToTime = System.currentTimeMillis() + KEEP_TIME;
    long cseq = ack.getCSeq().getSequenceNumber();
    if (log.isDebugEnabled())
      log.debug("add ACK, cseq=" + cseq);
    SavedAck newSavedAck = new SavedAck(ack, cseq, ti, saveUpToTime);
    list.add(0, newSavedAck);
    // Only an add into a queue with no job schedules cleaning; later adds go in ahead of the tail,
    // which the running job already covers.
    if (cleaningJob == null) {
      if (log.isDebugEnabled())
        log.debug("create cleaning job");
      cleaningJob = new CleaningJob(this);
      SipTimer.insert(cleaningJob, KEEP_TIME); // this job is in single instance, no need delete it
    }
  }

  /**
   * Not synchronized: the lookup runs under the lock, and the send happens after the lock is
   * released. Returns false when no saved ACK has that CSeq.
   */
  public boolean resendAck(long cseq) throws SipException {

    if (log.isDebugEnabled())
      log.debug("call of resendAck(), cseq=" + cseq);

    SavedAck savedAck = searchAndProlong(cseq);

    if (savedAck == null) {
      return false;
    }

    if (log.isDebugEnabled())
      log.debug("result of resendAck(), cseq=" + cseq + " sending ACK address=" + savedAck.getTI());

    TransportManager.sendMessage(savedAck.getAck(), savedAck.getTI(), 2);

    return true;
  }

  private synchronized SavedAck searchAndProlong(long cseq) {
    // Scans from the head, so with duplicate CSeq numbers the newest entry wins.
    for (int i = 0, len = list.size(); i < len; ++i) {
      SavedAck savedAck = list.get(i);
      if (savedAck.getCSeqNumber() == cseq) {
        prolongKeepInQueue(i);
        if (log.isDebugEnabled())
          log.debug("search, ACK found, cseq=" + cseq);
        return savedAck;
      }
    }

    if (log.isDebugEnabled())
      log.debug("search, ACK didn't found, cseq=" + cseq);

    return null;
  }

  private void prolongKeepInQueue(int index) {
    SavedAck ack = list.get(index);

    // The counter goes up on every find, even after the limit has passed.
    if (ack.getIncrementedProlongTimes() > MAX_PROLONG_COUNTER) {
      if (log.isDebugEnabled())
        log.debug("ACK, cseq=" + ack.getCSeqNumber() + " cannot be prolonged");
    } else {
      ack.setSaveUpToTime(System.currentTimeMillis() + KEEP_TIME); // Prolong time
      int size = list.size();
      // move this Ack to the top of queue
      if (size > 1 && index != 0) {
        if (log.isDebugEnabled())
          log.debug("set ACK, in the first place from " + index + " , cseq=" + ack.getCSeqNumber());
        list.remove(index);
        list.add(0, ack);
      }
      // stop and create new cleaning job
      if (index == size - 1) {
        if (log.isDebugEnabled())
          log.debug("cancel cleaning job, for ACK, cseq=" + ack.getCSeqNumber());
        // Cancel last CleaningJob, because it was scheduled for the ACK that has just been prolonged
        SipTimer.remove(cleaningJob);
        long time = searchNextToWait();
        if (time == 0L) {
          log.debug("no create cleaning job, because queue is empty");
          cleaningJob = null;
        } else {
          log.debug("create new cleaning job");
          cleaningJob = new CleaningJob(this);
          SipTimer.insert(cleaningJob, time);
        }
      }
    }
  }

  private void removeLast() {
    int size = list.size();
    if (size > 0) {
      list.remove(size - 1);
    }
  }

  private SavedAck getLast() {
    SavedAck last = null;
    int size = list.size();
    if (size > 0) {
      last = list.get(size - 1);
    }
    return last;
  }

  /**
   * Pops expired tail entries until one still has time left and returns its remaining
   * milliseconds, or 0 when the list is empty.
   */
  private long searchNextToWait() {
    long time;
    while (true) {
      SavedAck ack = getLast();
      if (ack == null) {
        if (log.isDebugEnabled())
          log.debug("searchNextToWait: queue is empty");
        return 0L;
      }
      time = ack.getSaveUpToTime() - System.currentTimeMillis();
      // An expiry of exactly now counts as expired, so any nonzero result is positive.
      if (time > 0) {
        break;
      }
      if (log.isDebugEnabled())
        log.debug("searchNextToWait: drop expired ACK, cseq=" + ack.getCSeqNumber());
      removeLast();
    }
    if (log.isDebugEnabled())
      log.debug("searchNextToWait: wait ACK, cseq=" + getLast().getCSeqNumber() + " time=" + time);
    return time;
  }

  @Override
  public synchronized String toString() {
    int size = list.size();
    StringBuilder sb = new StringBuilder();
    sb.append("ResendAckQueue size=");
    sb.append(size);
    for (int i = 0; i < size; i++) {
      sb.append(i == 0 ? " {" : " ");
      sb.append(list.get(i).getCSeqNumber());
    }
    if (size > 0) {
      sb.append('}');
    }
    return sb.toString();
  }

  public synchronized int size() {
    return list.size();
  }

  public synchronized void clear() {
    // Cancels any pending job first, so it cannot run on the emptied list.
    if (cleaningJob != null) {
      SipTimer.remove(cleaningJob);
      cleaningJob = null;
    }
    list.clear();
  }

  private static class SavedAck {

    SipRequest ack;
    long cseq;
    TransportInfo ti;
    long saveUpToTime;
    int prolongTimes;

    public SavedAck(SipRequest ack, long cseq, TransportInfo ti, long saveUpToTime) {
      this.ack = ack;
      this.cseq = cseq;
      this.ti = ti;
      this.saveUpToTime = saveUpToTime;
      this.prolongTimes = 0;
    }

    public long getCSeqNumber() {
      return cseq;
    }

    public long getSaveUpToTime() {
      return saveUpToTime;
    }

    public void setSaveUpToTime(long saveUpToTime) {
      this.saveUpToTime = saveUpToTime;
    }

    /**
     * Each call counts one more find.
     */
    public int getIncrementedProlongTimes() {
      return ++prolongTimes;
    }

    public SipRequest getAck() {
      return ack;
    }

    public TransportInfo getTI() {
      return ti;
    }
  }

  private static class CleaningJob extends MVTimerJob {

    ResendAckQueue resendAckQueue;

    public CleaningJob(ResendAckQueue resendAckQueue) {
      super(false, false);
      this.resendAckQueue = resendAckQueue;
    }

    @Override
    public long process() {
      synchronized(resendAckQueue) {
        log.debug("cleaningJob: clear last ACK");
        // The job's delay was computed from this tail's expiry, so the tail is removed without
        // checking the clock again.
        resendAckQueue.removeLast(); // remove last every time otherwise one can be stay in the queue too long
        long time = resendAckQueue.searchNextToWait();
        if (time == 0L) {
          log.debug("cleaningJob: stop, because queue is empty");
          resendAckQueue.cleaningJob = null;
        } else {
          log.debug("cleaningJob: wait time=" + time);
        }
        // The returned wait is 0 once the list is empty, which matches the cleared cleaningJob.
        return time;
      }
    }

  }
}
