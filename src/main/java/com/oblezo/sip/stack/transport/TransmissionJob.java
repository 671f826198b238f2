package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.MVTimerJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retransmission of a message over an unreliable transport (RFC 3261 timers A, E and G). The
 * message was already sent once; each run sends it again and doubles the interval up to
 * maxInterval, until maxTransmissions sends in all were made.
 */
public class TransmissionJob extends MVTimerJob {

	private static final Logger log = LoggerFactory.getLogger("TransmissionJob");

	SipMessage message;
	TransportInfo ti;
	int interval;
	int maxInterval;
	int maxTransmissions;
	/**
	 * Starts at 1 because the first send happens before the job runs.
	 */
	int transmissions = 1;

	public TransmissionJob(SipMessage message, TransportInfo ti, int interval, int maxInterval, int maxTransmissions) {
		super(true, true);
		this.message = message;
		this.ti = ti;
		this.interval = interval;
		this.maxInterval = maxInterval;
		this.maxTransmissions = maxTransmissions;
	}

	/**
	 * Later retransmissions wait maxInterval (after a provisional response).
	 */
	public void setIntervalToMax() {
		// process doubles the interval, and min keeps it at maxInterval from the next delay on.
		interval = maxInterval;
	}

	@Override
	public String toString() {
		return isCancelled() ? " Transmission: canceled" : " Transmission " + transmissions + "/" + maxTransmissions
				+ " after: " + leftoverTime();
	}

	@Override
	public long process() {
		// With maxTransmissions of 1 or less nothing is sent again.
		if (transmissions >= maxTransmissions) {
			return 0;
		}
		try {
			TransportManager.sendMessage(message, ti, 0);
		} catch (Throwable e) {
			log.error("retransmission error: " + ti, e);
			// A send error ends the retransmissions; it is logged and not passed on.
			return 0;
		}
		transmissions++;
		if (transmissions >= maxTransmissions) {
			return 0;
		}
		// Example: interval 500 and maxInterval 4000 give delays of 1000, 2000, 4000, 4000.
		interval = Math.min(interval * 2, maxInterval);
		return interval;
	}
}
