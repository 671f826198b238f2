package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Holds queue of packets to parsing for received packets. Manages count of
 * active UdpParserThread.
 */

public class UdpQueue {

	/**
	 * Queue on welcoming zone. new packets is added to first element of the list
	 */
	private LinkedList<TransportInfo> list;

	/**
	 * max allowed queue
	 */
	private int maxSize;

	/**
	 * max size observed for period of inspecting statistics
	 */
	private int measuredMaxSize;

	/**
	 * Threads currently blocked in get() or about to enter it.
	 */
	private int waitingUdpParsers;

	/**
	 * minimum waiting UDP parsers for inspection period, we used it for count
	 * terminated UdpParserThread
	 */
	private int minWaitingUdpParsers;
	private int runningUdpParsers;

	/**
	 * number of UdpParserThreads asked to terminate
	 */
	private int terminatingUdpParsers;

	/**
	 * maximum UDP parsers
	 */
	private int maxUdpParsers;

	/**
	 * minimum UDP parsers
	 */
	private int minUdpParsers;

	/**
	 * interval for UDP statistics inspection
	 */
	int udpInspectionInterval;

	public UdpQueue(int maxSize) {
		this.maxUdpParsers = SipConfiguration.getMaxUdpParsers();
		this.minUdpParsers = SipConfiguration.getMinUdpParsers();
		this.udpInspectionInterval = SipConfiguration.getUdpInspection();
		this.runningUdpParsersStatistics = new int[STATISTICS_SIZE];
		this.udpQueueSizeStatistics = new int[STATISTICS_SIZE];
		this.maxSize = maxSize;
		this.list = new LinkedList<TransportInfo>();
		SipTimer.insert(new UdpParserTerminatorJob(), this.udpInspectionInterval);
	}

	private static final Logger logParserThread = UdpTransport.logParserThread;

	/**
	 * UdpParserThread call get() to get message, if list is empty, UdpParserThread
	 * will wait for notify(). put() call notify() after adding packet to
	 * list.
	 * 
	 * @throws IOException
	 */
	public synchronized void put(TransportInfo ti) throws IOException {
		// A thread is started only when none is idle and the cap has not been reached, so the
		// thread count grows with load up to maxUdpParsers.
		if (this.waitingUdpParsers == 0 && this.runningUdpParsers < this.maxUdpParsers) {
			if (logParserThread.isDebugEnabled()) {
				logParserThread.debug("UdpQueue.put: there isn't a waiting UdpParserThread, so create a new one");
			}
			++this.runningUdpParsers;
			new UdpParserThread(this).start();
		}
		int size = this.list.size();
		// When the queue is full, the packet is dropped with an IOException; the notify still
		// wakes a parser so it can drain the queue.
		if (size >= this.maxSize) {
			notify();
			throw new IOException("UDP queue overflow, max size is " + this.maxSize);
		}
		this.measuredMaxSize = Math.max(this.measuredMaxSize, size);
		// Packets are added at the head and taken from the tail by get(), so they are handled
		// first in, first out.
		this.list.addFirst(ti);
		notify();
	}

	public synchronized TransportInfo get() {
		++this.waitingUdpParsers;
		for (;;) {
			if (list.isEmpty()) {
				// Termination requests are honoured only when the queue is empty, so queued
				// packets are processed before threads exit.
				if (this.terminatingUdpParsers > 0) {
					--this.waitingUdpParsers;
					this.minWaitingUdpParsers = Math.min(this.minWaitingUdpParsers, this.waitingUdpParsers);
					--this.runningUdpParsers;
					--this.terminatingUdpParsers;
					// Only one waiter is woken per notify, so each terminating thread passes the
					// wake-up on to the next.
					notify(); // someone else can get null...
					if (logParserThread.isDebugEnabled()) {
						logParserThread.debug("UdpQueue.get: return null (request to terminate UdpParserThread)");
					}
					return null;
				}
				try {
					// An interrupt just repeats the loop; the empty-queue and termination checks
					// run again.
					wait();
				} catch (InterruptedException e) {
					// do nothing
				}
			} else {
				--this.waitingUdpParsers;
				this.minWaitingUdpParsers = Math.min(this.minWaitingUdpParsers, this.waitingUdpParsers);
				return list.removeLast();
			}
		}
	}

	/**
	 * Inspect UDP statistics, and decrement UDP Parsers (terminate excess UDP
	 * Parsers)
	 */
	public synchronized void threadTerminator() {
		this.addUdpStatistics(); // get statistics and clear measuredMaxSize as
									// well;
		int count = this.minWaitingUdpParsers - this.minUdpParsers;
		if (count > 1) {
			count = count / 2; // terminate half of it
		}
		if (count > 0) {
			if (logParserThread.isDebugEnabled()) {
				logParserThread.debug("UdpQueue.threadTerminator: should terminate " + count + " UdpParserThread");
			}
			this.terminatingUdpParsers = count;
			notify(); // who on waiting should get null and terminate
		}
		// The inspection window restarts from the current idle count.
		this.minWaitingUdpParsers = this.waitingUdpParsers;
	}

	public int getMaxSize() {
		return this.maxSize;
	}

	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	/**
	 * Reads the list without the lock; the size may already be stale.
	 */
	public int getSize() {
		return this.list.size();
	}

	public synchronized void clearUdpQueue() {
		this.list.clear();
	}

	public int getMinUdpParsers() {
		return this.minUdpParsers;
	}

	public int getMaxUdpParsers() {
		return this.maxUdpParsers;
	}

	public void setMinUdpParsers(int count) {
		this.minUdpParsers = count;
	}

	public void setMaxUdpParsers(int count) {
		this.maxUdpParsers = count;
	}

	public int getUdpInspectionInterval() {
		return this.udpInspectionInterval;
	}

	public void setUdpInspectionInterval(int mills) {
		this.udpInspectionInterval = mills;
	}

	/*-------------------------- statistics ----------------------------*/

	/**
	 * Number of statistics records kept, one per inspection.
	 */
	static final int STATISTICS_SIZE = 20;

	/**
	 * last wrote array cell of statistics array when new statistics updating;
	 */
	private int lastWrote;

	/**
	 * statistics how many UdpParserThread was running, one cell per inspection.
	 */
	private int[] runningUdpParsersStatistics;

	private int[] udpQueueSizeStatistics;

	public String getRunningUdpParsersStatistics() {
		if (!UdpTransport.isOn()) {
			return "UDP transport is OFF-LINE";
		}
		StringBuffer sb = new StringBuffer();
		synchronized (this) {
			int ix = this.lastWrote;
			for (int n = 0; n < STATISTICS_SIZE; ++n) {
				ix = (ix + 1) % STATISTICS_SIZE; // old to new
				if (n != 0) {
					sb.append(' ');
				}
				sb.append(this.runningUdpParsersStatistics[ix]);
			}
		}
		return sb.toString();
	}

	public String getUdpQueueSizeStatistics() {
		if (!UdpTransport.isOn()) {
			return "UDP transport is OFF-LINE";
		}
		StringBuffer sb = new StringBuffer();
		synchronized (this) {
			int ix = this.lastWrote;
			for (int n = 0; n < STATISTICS_SIZE; ++n) {
				ix = (ix + 1) % STATISTICS_SIZE; // old to new
				if (n != 0) {
					sb.append(' ');
				}
				sb.append(this.udpQueueSizeStatistics[ix]);
			}
		}
		return sb.toString();
	}

	private void addUdpStatistics() {
		// This is a ring of STATISTICS_SIZE cells. The getters read from the cell after lastWrote,
		// which gives oldest to newest.
		this.lastWrote = (this.lastWrote + 1) % STATISTICS_SIZE;
		this.runningUdpParsersStatistics[this.lastWrote] = this.runningUdpParsers;
		this.udpQueueSizeStatistics[this.lastWrote] = this.measuredMaxSize;
		// The next interval's maximum starts from the current queue length, not from zero.
		this.measuredMaxSize = getSize();
	}

}
