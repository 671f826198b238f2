/*
 * Sends one STUN binding request to a server and reports the outcome through a callback, either
 * the matching response or a timeout. The request goes out at once, is resent on a timer with a
 * doubling interval, and a background task reads replies from the same socket. An overall timeout
 * task runs in parallel, and the synchronized close() lets only the first of the two finishers
 * invoke the callback. In blocking mode the caller thread waits on an Exchanger until that
 * finisher exchanges with it.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.STUNParserException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STUNClient
{
    final static Logger log = LoggerFactory.getLogger("STUNClient");

    /**
     * The pool is static and shared by every client; each in-flight request holds one thread in
     * its receive loop until it closes.
     */
    static ScheduledExecutorService ses = Executors.newScheduledThreadPool(5);

    volatile DatagramSocket socket;
    volatile boolean internalSocket;
    InetSocketAddress stunServer;
    STUNClientCallback callback;
    int timeoutMs;
    Object userData;
    volatile boolean closed;
    Exchanger exchanger;

    volatile int sendCounter;
    volatile int retransmission;
    volatile DatagramPacket requestDatagram;
    volatile byte[] requestTransactionId;

    volatile ScheduledFuture<?> responseTimeoutFuture;
    volatile ScheduledFuture<?> retransmissionFuture;

    int maxSendCounter  = 7;
    int firstRetransmission = 500;

    //user can redefine this value!
    int maxRetransmission  = 4000;

    /**
     * Fires once after timeoutMs; if a response already closed the client, close() returns false
     * and nothing is reported.
     */
    Runnable responseTimeoutProc = new Runnable()
    {
        @Override
        public void run()
        {
            if(close())
            {
                callback.responseTimeout(userData);
                if(exchanger != null)
                {
                    try { exchanger.exchange(null); } catch(InterruptedException iex){}
                }
            }
        }
    };

    /**
     * Timeline with defaults: sends happen at 0, 500, 1500, 3500, 7500, 11500 and 15500 ms. After
     * the seventh send sendCounter reaches 7 and no further send is scheduled, unless the overall
     * timeout closes the client first.
     */
    Runnable retransmissionProc = new Runnable()
    {
        @Override
        public void run()
        {
            if(!closed)
            {
                try { socket.send(requestDatagram); } catch(Throwable t){ }

                if(++sendCounter < maxSendCounter)
                {
                    // Doubling happens only while the interval is below the cap, so 500, 1000,
                    // 2000 and 4000 are used, and 4000 then repeats.
                    if(retransmission < maxRetransmission)
                    {
                        retransmission*=2;
                    }
                    retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
                }
            }
        }
    };

    Runnable waitResponseProc = new Runnable()
    {
        @Override
        public void run()
        {
            int savedSoTimeout = 0;
            {
                try
                {
                    savedSoTimeout = socket.getSoTimeout();
                    // A short socket timeout lets the loop wake every 250 ms and see the closed
                    // flag set by the timeout task.
                    socket.setSoTimeout(250);
                }
                catch(SocketException se)
                {
                    log.error("Cannot set so timeout",se);
                    return;
                }
            }

            byte packet[] = new byte[1024];
            DatagramPacket dres = new DatagramPacket(packet, 1024);

            while(!closed)
            {
                try
                {
                    socket.receive(dres);
                    STUNMessage res = STUNMessage.parse(dres.getData(), 0, dres.getLength());
                    if(res == null)
                    {
                        log.error("stun parser return null");
                        // A fresh packet restores the 1024-byte length, since receive shrinks it
                        // to the size of the last datagram.
                        dres = new DatagramPacket(packet, 1024);
                    }
                    else if(!Arrays.equals(requestTransactionId, res.getTransactionID())
                            || !stunServer.equals(dres.getSocketAddress()))
                    {
                        // A reply counts only if both its transaction ID and its source address
                        // match the request; anything else is dropped and reading continues.
                        log.debug("ignored unrelated message from " + dres.getSocketAddress());
                        dres = new DatagramPacket(packet, 1024);
                    }
                    else
                    {
                        // close() decides the race with the timeout task, so at most one callback
                        // is ever delivered.
                        if(close())
                        {
                            callback.response(res, userData);
                            if(exchanger != null)
                            {
                                try { exchanger.exchange(null); } catch(InterruptedException iex){}
                            }
                            break;
                        }
                        else
                        {
                            //closed from timeout timer
                            break;
                        }
                    }
                }
                catch(STUNParserException spe)
                {
                    log.error("stun parser error",spe);
                    dres = new DatagramPacket(packet, 1024);
                }
                catch(SocketTimeoutException ste)
                {
                    log.debug("waitResponseProc - so timeout");
                }
                catch(Throwable t)
                {
                    // After close() the internal socket is closed, so a receive error then is
                    // expected and not logged.
                    if(!closed) log.error("receive error",t);
                    break;
                }
            }

            // An internal socket was already closed by close(); only a caller-owned socket gets
            // its original timeout back.
            if(!internalSocket)
            {
                try { socket.setSoTimeout(savedSoTimeout); } catch(SocketException se){ }
            }
        }
    };

    public STUNClient(DatagramSocket localSocket, InetAddress stunHost, int stunPort, STUNClientCallback callback, int timeoutMs, Object userData)
        throws SocketException
    {
        this.socket = localSocket;
        this.internalSocket = false;
        this.stunServer = new InetSocketAddress(stunHost,stunPort);
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        this.userData = userData;

        if(timeoutMs <= 0) throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
        if(callback == null) throw new IllegalArgumentException("STUNClientCallback must be set");
    }

    public STUNClient(InetAddress localHost, int localPort, InetAddress stunHost, int stunPort, STUNClientCallback callback, int timeoutMs, Object userData)
        throws SocketException
    {
        this.socket  = new DatagramSocket(localPort,localHost);
        this.internalSocket = true;
        this.stunServer = new InetSocketAddress(stunHost,stunPort);
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        this.userData = userData;

        if(timeoutMs <= 0) throw new IllegalArgumentException("timeoutMs cannot be zero or negative");
        if(callback == null) throw new IllegalArgumentException("STUNClientCallback must be set");
    }

    //returns true if close() was called in this method first time
    private synchronized boolean close()
    {
        boolean closedNow = false;
        if(!closed)
        {
            closed = true;

            // Closing the internal socket also ends a receive blocked in the response task.
            if(internalSocket) socket.close();
            // cancel(false) does not interrupt a task already running; the closed flag stops it
            // instead.
            if(responseTimeoutFuture != null) responseTimeoutFuture.cancel(false);
            if(retransmissionFuture != null)  retransmissionFuture.cancel(false);

            closedNow = true;
        }
        return closedNow;
    }

    public void sendBindRequest(boolean blocking)
        throws IOException
    {
        if(blocking)
        {
            //non-null Exchanger is used in processes as optional marker
            //wait sync exchange() will be called in this case
            exchanger = new Exchanger();
        }

        // Type 1 is a binding request with a newly created transaction ID, kept for matching
        // replies.
        STUNMessage msg = new STUNMessage( 1, STUNMessage.createTID() );
        requestTransactionId = msg.getTransactionID();
        ByteBuffer breq = msg.create();

        requestDatagram = new DatagramPacket(breq.array(), breq.limit());
        requestDatagram.setSocketAddress(stunServer);

        socket.send(requestDatagram);

        // The first send counts as one; the retransmission task increments the counter before
        // comparing it with maxSendCounter.
        sendCounter     = 1;
        retransmission  = firstRetransmission;
        retransmissionFuture = ses.schedule(retransmissionProc, retransmission, TimeUnit.MILLISECONDS);
        responseTimeoutFuture = ses.schedule(responseTimeoutProc,  timeoutMs, TimeUnit.MILLISECONDS);
        ses.execute(waitResponseProc);

        // The caller blocks here until the response or timeout path exchanges; an interrupt ends
        // the wait early.
        if(exchanger != null)
        {
            try { exchanger.exchange(null); } catch(InterruptedException iex){}
        }
    }

    public int getMaxSendCounter()
    {
        return maxSendCounter;
    }

    /**
     * Read by each retransmission, so a change also affects a request already in flight.
     */
    public void setMaxSendCounter(int maxSendCounter)
    {
        this.maxSendCounter = maxSendCounter;
    }

    public int getFirstRetransmission()
    {
        return firstRetransmission;
    }

    /**
     * Read only when sendBindRequest starts, as the first retransmission delay in milliseconds.
     */
    public void setFirstRetransmission(int firstRetransmission)
    {
        this.firstRetransmission = firstRetransmission;
    }

    public int getMaxRetransmission()
    {
        return maxRetransmission;
    }

    /**
     * The interval stops doubling once it reaches this value; one doubling can still go past it
     * when the cap is not a power-of-two multiple of the first delay.
     */
    public void setMaxRetransmission(int maxRetransmission)
    {
        this.maxRetransmission = maxRetransmission;
    }
}
