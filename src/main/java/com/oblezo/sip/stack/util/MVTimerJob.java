package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class represents the abstract class for the timer jobs, which
 * should be executed by the {@link SipTimer}.
 */
public abstract class MVTimerJob implements Runnable {

    protected long absoluteTimeMs;
    protected ScheduledFuture scheduledFuture;
    protected boolean maxDelayCheck;
    protected boolean wakeUp;

    public boolean isWakeUp() {
    	return wakeUp;
    }

    public boolean isMaxDelayCheck() {
    	return maxDelayCheck;
    }

    /**
     * Get the absolute time in milliseconds when this timer job might be executed.
     * @return absolute time in milliseconds
     */
    public long getAbsoluteTimeMs() {
        return absoluteTimeMs;
    }

	/**
	 * Implements the functionality of the timer task, to be overridden by
	 * a subclass.
	 * @return 0 to stop the job, non-zero - delay until the next run of the job
	 */
	public abstract long process();

	protected MVTimerJob(boolean maxDelayCheck, boolean wakeUp) {
		this.maxDelayCheck = maxDelayCheck;
		this.wakeUp = wakeUp;
	}

	/**
	 * Method called by the timer implementation to execute this job
	 */
	@Override
	public void run() {
		try {
			// check delay
			long delay = leftoverTime();
			// Negative delay means the job is running late. With maxDelayMs at 300, a job 400 ms
			// overdue is dropped without running process().
			if (this.maxDelayCheck && SipTimer.maxDelayMs != 0
					&& delay < -SipTimer.maxDelayMs) {
				SipTimer.log.error("Timer task canceled, because big delay ("
						+ delay + " ms)");
				return; // exit un repeat
			}

			// A job with no future is treated as cancelled, so it must be scheduled before it can
			// run.
			if (isCancelled()) {
				return; // exit un repeat
			}

			long newJobTime = process();
			// absoluteTimeMs is set to 0 to mark the job as finished.
			if (newJobTime == 0) {
				absoluteTimeMs = 0;
				return; // exit un repeat
			}
			// repeat this job
			SipTimer.insert(this, newJobTime);
		} catch(Throwable e) { // avoid internal timer exception (work endless)
			SipTimer.log.error(this.getClass().getName() + " error ", e);
		}
	}

	/**
	 * Gets the time left from now to the expected sending of this note
	 * @return Expected time left in millis or 0 if the notification is not
	 *         scheduled at the moment
	 */
	public long leftoverTime() {
		ScheduledFuture sf = scheduledFuture;
		// Returns 0 when the job is not scheduled, and a negative value when it is overdue.
		return (sf == null ? 0 : sf.getDelay(TimeUnit.MILLISECONDS));
	}

	/**
	 * Returns <tt>true</tt> if this notification is already cancelled.
	 * @return <tt>true</tt> if this notification is already cancelled.
	 */
	public boolean isCancelled() {

		ScheduledFuture sf = scheduledFuture;
		return (sf == null ? true : sf.isCancelled());
	}

	@Override
	public String toString() {

		StringBuffer result = new StringBuffer();

        String name = this.getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        result.append("job=").append(name);
        result.append(" delay=").append(leftoverTime());

		return result.toString();
    }
}
