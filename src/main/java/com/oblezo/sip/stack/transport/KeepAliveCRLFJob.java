/*
 * Drives the CRLF keep-alive of one connection from SipTimer. Each run either sends a ping or,
 * when a ping is awaiting its pong, reports the timeout to the connection.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

public class KeepAliveCRLFJob extends MVTimerJob {

    private Connection connection;
    private long sendPingMs;
    private long waitPongMs;
    private boolean pingWasSend;

    public KeepAliveCRLFJob(Connection connection, long sendPingMs, long waitPongMs) {
        super(false, true);
        this.connection = connection;
        this.sendPingMs = sendPingMs;
        this.waitPongMs = waitPongMs;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KeepAliveCRLFJob ");
        if (pingWasSend) {
            sb.append(" wait pong ");
        } else {
            sb.append(" before send ping ");
        }
        if (isCancelled()) {
            sb.append(" canceled");
        } else {
            sb.append(" time: " + leftoverTime());
        }
        return sb.toString();
    }

    // without pong waiting: ping is resent every sendPingMs;
    // with pong waiting: after a ping the job waits waitPongMs and then reports a pong timeout

    @Override
    public long process() {
        // Traced: with sendPingMs 30000 and waitPongMs 0, each run pings and returns 30000. With
        // waitPongMs 5000, the run pings and returns 5000, and the next run calls pongTimeout and
        // returns 0.
        long l = 0;
        if (!pingWasSend) {
            connection.sendPing();
            if (waitPongMs > 0) {
                pingWasSend = true;
                l = waitPongMs;
            } else {
                l = sendPingMs;
            }
        } else {
            connection.pongTimeout();
        }
        return l;
    }
}
