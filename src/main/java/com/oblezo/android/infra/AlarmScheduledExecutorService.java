/*
 * Implements the scheduling part of ScheduledExecutorService for MVTimerJob commands in two modes.
 * Wake-up jobs go into a static priority queue ordered by due time, and one AlarmManager alarm is
 * kept armed for the earliest entry through AlarmReceiver.setAlarm; when it fires, doExecute runs
 * every due entry on a cached thread pool and re-arms for the next. Other jobs go straight to a
 * three-thread ScheduledExecutorService. setAlarm records the entry the armed alarm belongs to.
 * Only the Runnable form of schedule does work; the other interface methods throw, return null or
 * false, or do nothing.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlarmScheduledExecutorService implements ScheduledExecutorService{

	static String TAG = "scheduler";
	static int NTHREAD = 3;
	static final long OVERTIME = 0;

	private static AlarmScheduledExecutorService self;

	@SuppressWarnings("rawtypes")
	static Comparator<SFuture> comparator = new Comparator<SFuture> () {
		public int compare(SFuture lhs, SFuture rhs) {
			long difference = lhs.absoluteTime - rhs.absoluteTime;
			if (difference < 0) {
				return -1;
			}
			if (difference > 0) {
				return 1;
			}
			return 0;
		}
	};

	private static PriorityQueue<SFuture> queue = new PriorityQueue<SFuture>(50, comparator);
	private static SFuture setAlarm = null;
	private static  long autoIncrementUniqueId = 0;

	private static ExecutorService executorService = Executors.newCachedThreadPool();
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(NTHREAD);

	private AlarmScheduledExecutorService() {
	}

	public static AlarmScheduledExecutorService getSelf() {
		if (self == null) {
			self = new AlarmScheduledExecutorService();
		}
		return self;
	}

	@Override
	public ScheduledFuture<?> schedule(final Runnable command, long delay, TimeUnit unit) {

		if (unit != TimeUnit.MILLISECONDS) {
			throw new RuntimeException("implemented only TimeUnit.MILLISECONDS");
		}
		
		// The cast requires every command to be an MVTimerJob; isWakeUp picks the mode.
		final MVTimerJob mvTimerJob = (MVTimerJob)command;
		
		ScheduledFuture<?> future=null;
		if (mvTimerJob.isWakeUp()) {
			synchronized (this) {
				// use the priorityqueue
				SFuture f = new SFuture(System.currentTimeMillis()+delay, ++autoIncrementUniqueId, command);
				future = f;
				queue.add(f);
				Log.d(TAG, "wakeup schedule delay="+GeneralUtils.convertTime(delay) + " " + future+" "+f.command.getClass().getSimpleName());
				scheduleAlarm();
			}
		}
		else {
			Log.d(TAG, "normal schedule delay="+GeneralUtils.convertTime(delay) + " " + command.getClass().getSimpleName());
			
			// use the scheduler
			Runnable runnable = new Runnable() {
				public void run() {
					long timeMillisec = mvTimerJob.leftoverTime();
					Log.d(TAG, "normal execute ("+ GeneralUtils.convertTime(timeMillisec)+") "+mvTimerJob.getClass().getSimpleName());
					mvTimerJob.run();
				}
			};
			future = scheduler.schedule(runnable, delay, unit);
		}
		return future;
	} 




	@SuppressWarnings("rawtypes")
	private synchronized void scheduleAlarm() {
		
		// Overdue entries are run first, so the head examined below is still in the future, or the
		// queue is empty.
		cleanQueue();

		// Pick up the head task
		@SuppressWarnings("unchecked")
		SFuture head = queue.peek();
		if (head != null) {
			if (setAlarm == null) {
				// No alarms set, set one now
				long delay = head.absoluteTime - System.currentTimeMillis();
				Log.e(TAG, "set alarm " + head);
				// A head due now would give a zero or negative delay, so the alarm is set at least
				// 1 ms ahead.
				if (delay <= 0) {
					delay = 1;
				}
				AlarmReceiver.setAlarm(delay);
				setAlarm = head;
			}
			// A new earlier head re-arms the alarm: with the alarm for an entry at now+5000 ms and
			// a new head at now+2000 ms, setAlarm is called with 2000 and replaces the old one.
			// Right after the branch above this test is false, since setAlarm is the head.
			if (head.absoluteTime < setAlarm.absoluteTime) {
				// Higher priority alarm
				long delay = head.absoluteTime - System.currentTimeMillis();
				Log.e(TAG, "set alarm " + head);
				AlarmReceiver.setAlarm(delay);
				setAlarm = head;
			}
		}
	}

	// Clean head if it's waiting time is already passed
	private void cleanQueue() {
		Log.d(TAG, "cleanQueue. queue size " + queue.size());
		while (true) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			SFuture head = queue.peek();
			if (head == null) {
				return;
			}

			long timeleft = head.absoluteTime - System.currentTimeMillis();
			// A head that is overdue is run now and taken off the queue; only heads still in the
			// future are kept.
			if (timeleft >= 0) {
				return;
			}
			Log.d(TAG, "clean head "+head);
			queue.poll();
			if (!head.isCancelled()) {
				executorService.execute(head.command);
			}
			// The armed alarm may belong to the entry just run, so it is forgotten and
			// scheduleAlarm arms afresh for the new head.
			setAlarm = null;
		}
	}


	public synchronized void clearQueue() {
		queue.clear();
		setAlarm = null;
	}


	private synchronized void removeQueueHead() {

		try {
			queue.remove();
		} catch (NoSuchElementException e) {
			Log.e(TAG, "queue is empty");
		}

	}


	public void doExecute() {
		Log.d(TAG, "Executing alarm");
		// The alarm that just fired no longer covers any entry, so scheduleAlarm must arm a new
		// one.
		setAlarm = null;

		while (true) {
			@SuppressWarnings("rawtypes")
			SFuture future=null;

			synchronized (this) {
				// peek from queue without removing it.
				future = queue.peek();
			}
			Log.d(TAG, "peek future from queue head="+future);

			if (future==null) {
				Log.d(TAG, "exec: queue is empty");
				return;
			}

			if (future.isCancelled()) {
				// skip cancelled tasks
				Log.d(TAG, "future cancelled: "+future);
				removeQueueHead();
				continue;
			}

			// Entries due within 100 ms run now instead of arming another alarm: a head due in 80
			// ms runs in this pass, one due in 150 ms stops the loop and is left for the alarm set
			// below.
			if (future.absoluteTime - System.currentTimeMillis() > 100) {
				// not yet due
				break;
			}

			// remove it only at this point, at this second we know we can execute it immediately with no exceptions.
			removeQueueHead();
			Log.d(TAG, "wakeup execute " + future+" "+future.command.getClass().getSimpleName());
			executorService.execute(future.command);
		}
		// Reached only after the loop breaks on a not-yet-due head, so an alarm is armed for it;
		// an empty queue returns above without arming.
		scheduleAlarm();
	}



	@Override
	public <V> ScheduledFuture<V> schedule(
			Callable<V> callable, long delay, TimeUnit unit) {
		throw new RuntimeException("not implemented");
	}


	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command,
			long initialDelay, long period, TimeUnit unit) {
		throw new RuntimeException("not implemented");
	}


	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command,
			long initialDelay, long delay, TimeUnit unit) {
		throw new RuntimeException("not implemented");
	}


	@Override
	public void shutdown() {
	}


	@Override
	public List<Runnable> shutdownNow() {
		return null;
	}


	@Override
	public boolean isShutdown() {
		return false;
	}


	@Override
	public boolean isTerminated() {
		return false;
	}


	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {
		throw new RuntimeException("not implemented");
	}


	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return null;
	}


	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return null;
	}


	@Override
	public Future<?> submit(Runnable task) {
		return null;
	}


	@Override
	public List invokeAll(Collection tasks)
			throws InterruptedException {
		return null;
	}


	@SuppressWarnings("rawtypes")
	@Override
	public List invokeAll(Collection tasks,
			long timeout, TimeUnit unit) throws InterruptedException {
		return null;
	}


	@Override
	public Callable invokeAny(Collection tasks)
			throws InterruptedException, ExecutionException {
		return null;
	}


	@SuppressWarnings("rawtypes")
	@Override
	public Callable invokeAny(Collection tasks,
			long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		return null;
	}


	@Override
	public void execute(Runnable command) {
	}

}
