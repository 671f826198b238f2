package com.oblezo.android.infra;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A wake-up job in the scheduler's queue: when it is due, its command, and whether it was
 * cancelled; the queue skips cancelled entries.
 */
public class SFuture<V> implements ScheduledFuture<V> {

	final long absoluteTime;
	final long id;
	final Runnable command;
	private volatile boolean cancelled;

	SFuture(long absoluteTime, long id, Runnable command) {
		this.absoluteTime = absoluteTime;
		this.id = id;
		this.command = command;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Derived from the wall clock; 1500 ms before the due time, getDelay(SECONDS) gives 1, as
		// convert truncates.
		return unit.convert(absoluteTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		// An earlier due time sorts first.
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Only sets the flag; the command is not interrupted, and true is returned even after it
		// has run.
		cancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		// Done once the due time has passed, whether or not the command has run.
		return cancelled || absoluteTime <= System.currentTimeMillis();
	}

	@Override
	public V get() {
		return null;
	}

	@Override
	public V get(long timeout, TimeUnit unit) {
		return null;
	}

	@Override
	public String toString() {
		return "SFuture[" + id + " at " + absoluteTime + (cancelled ? " cancelled]" : "]");
	}
}
