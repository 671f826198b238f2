package com.oblezo.sip.stack.util;

/**
 * Timer job that runs a Runnable once through the {@link SipTimer}.
 */
public class MVRunnableTimerJob extends MVTimerJob {

	Runnable runnable;

	public MVRunnableTimerJob(Runnable runnable, boolean maxDelayCheck, boolean wakeUp) {
		super(maxDelayCheck, wakeUp);
		this.runnable = runnable;
	}

	@Override
	public long process() {
		runnable.run();
		// Returning 0 means the runnable runs only once.
		return 0;
	}
}
