/*
 * Schedules timer jobs on a shared static ScheduledExecutorService. initialize must run before
 * insert, because insert uses the scheduler directly. initialize builds a fixed-size pool unless a
 * custom executor was supplied first. insert records each job's deadline and future on the job,
 * and remove clears the deadline and cancels that future.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipTimer {

	protected final static Logger log = LoggerFactory.getLogger(SipTimer.class.getSimpleName());

	private static final int MAX_TIMER_THREADS=1000;
	private static final int DEFAULT_TIMER_QUEUE_THREADS_NUMBER=10;

	static ScheduledExecutorService scheduler=null;
	static long maxDelayMs=60000;

	/**
	 * Only initialize reads this, so it must be set before that call to take effect.
	 */
	static ScheduledExecutorService customScheduler;

	public static void setMaxDelayMs(long maxDelayMs) {
		if (maxDelayMs < 0) {
			throw new IllegalArgumentException("max delay cannot be negative");
		}
		SipTimer.maxDelayMs = maxDelayMs;
	}

	public static void setCustomScheduledExecutorService(ScheduledExecutorService scheduler) {
		customScheduler = scheduler;
	}

	public static void initialize() {
		SipTimer.initialize(DEFAULT_TIMER_QUEUE_THREADS_NUMBER);
	}

	public static void initialize(int timerQueueThreadsNumber) {

		// Accepts 1 to 1000 threads. The count is still checked when a custom scheduler is used,
		// even though it is then ignored.
		if(timerQueueThreadsNumber<=0 || timerQueueThreadsNumber> MAX_TIMER_THREADS){
			throw new IllegalArgumentException("Wrong value of argument: timer queue threads number="+timerQueueThreadsNumber);
		}

		if (customScheduler == null) {
			scheduler = Executors.newScheduledThreadPool(timerQueueThreadsNumber);
		} else {
			scheduler = customScheduler;
		}		
	}

	public static boolean isInitialized(){
		return scheduler!=null;
	}
	
	public static void insert(MVTimerJob timerJob, long wait) {
		
		timerJob.absoluteTimeMs = System.currentTimeMillis() + wait;		
		timerJob.scheduledFuture = scheduler.schedule(timerJob, wait, TimeUnit.MILLISECONDS);
		
		if(log.isDebugEnabled())
		    log.debug("Timer insert:"+timerJob+", wait:"+wait);
	}

	public static void remove(MVTimerJob timerJob) {

		if(timerJob==null){
			log.debug("timer job is null");
			return;
		}
		
		// Zeroing the deadline marks the job as removed. cancel(false) lets a run already in
		// progress finish instead of interrupting it.
		timerJob.absoluteTimeMs = 0;
		final ScheduledFuture scheduledFuture = timerJob.scheduledFuture;
		
		if(scheduledFuture==null){
			log.debug("scheduledFuture is null");
		}else{
			scheduledFuture.cancel(false);
		}
	}

}
