package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Periodic job (every UDP inspection interval) that lets the UDP queue terminate idle
 * UdpParserThreads and record its statistics.
 */
public class UdpParserTerminatorJob extends MVTimerJob {

	public UdpParserTerminatorJob() {
		super(false, false);
	}

	@Override
	public long process() {
		UdpQueue queue = UdpTransport.queue;
		if (queue == null) {
			// Without a UDP queue the job returns 0 and is not scheduled again.
			return 0;
		}
		queue.threadTerminator();
		// The interval is read on every run, so a change takes effect from the next delay.
		return queue.udpInspectionInterval;
	}
}
