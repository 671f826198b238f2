/*
 * Runs one side of a connectivity check over a single UDP socket, probing a list of remote
 * addresses and answering requests that arrive from them. A receive thread started by startServer
 * parses each datagram. It answers requests and starts probing on the first one that counts, and
 * it records each response on the probe whose request had the same transaction id. A timer task
 * resends unanswered requests every RESEND_DELAY ms until a tick limit, then moves the state on.
 * The master picks the answered probe with the highest priority and sends it a USE_CANDIDATE
 * request; the slave waits to receive one. When the state reaches DONE, the thread cancels the
 * timer and calls the Done callback.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.IcePriorityAttr;
import com.oblezo.stun.message.IceUseCandidateAttr;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISTUNProber implements Runnable
{
    static Logger log = LoggerFactory.getLogger("STUNProber");

    //priority of probes added for unknown remote addresses
    static int STUN_ADDED_PRIORITY = 15;

    //receive timeout, so the receiving loop can notice the DONE state
    static int SOCKET_SO_TIMEOUT = 50; //50ms

    /**
     * Pause between two sends within one resend pass; with four unanswered probes a pass sleeps
     * about 3 × 20 = 60 ms, well inside one 200 ms timer period.
     */
    static long DELAY_BETWEEN_TESTS = 20; //20ms

    /**
     * Timer period in ms for ResendTimerTask, so MASTER_TESTS = 20 ticks take about 20 × 200 =
     * 4000 ms.
     */
    static long RESEND_DELAY = 200;

    static int MASTER_TESTS = 20; //20 - resends during 4 sec.
    static int SLAVE_TESTS  = 25; //25 - resends during 5 sec.

    /**
     * Extra timer ticks added to counterLimit once the state moves to RESULT; for the master this
     * gives ticks 21 to 30 to get the USE_CANDIDATE answer.
     */
    static int MASTER_RESULTS = 10;
    static int SLAVE_RESULTS  = 10;

    /**
     * Added to every response this prober sends; it stays null if construction failed, since the
     * static block below only logs the error.
     */
    static SoftwareAttr MV_SOFTWARE;

    static
    {
        try
        {
            MV_SOFTWARE = new SoftwareAttr("ObleZo jSTUN 0.95");
        }
        catch(Throwable t)
        {
            log.error("Cannot create Software STUN attribue", t);
        }
    }

    /**
     * One-shot callback: run() calls it for the first request received after it is set, then
     * clears it.
     */
    public static interface BindReceived
    {
        public void bindReceived(ISTUNProber server);
    }

    /**
     * Called once from the receive thread after the loop ends and the timer is cancelled.
     */
    public static interface Done
    {
        public void done(ISTUNProber server);
    }

    /**
     * Moves INIT to READY in startServer and READY to TEST in startClients. The timer task then
     * moves TEST to RESULT or DONE and RESULT to DONE; run() and proceedResponse can also jump
     * straight to DONE.
     */
    public static enum State
    {
        INIT,
        READY,
        TEST,
        RESULT,
        DONE
    }

    /**
     * One remote address with the request sent to it and the first response matched to that
     * request by transaction id; response stays null until then.
     */
    public static class Probe
    {
        STUNMessage       response;
        int               priority;
        InetSocketAddress remoteAddress;
        STUNMessage       request;

        /**
         * Builds a type 1 request with a fresh transaction id that carries the given priority, so
         * each resend reuses the same id and any answer matches this probe.
         */
        public Probe(InetSocketAddress remoteAddress, int priority)
        {
            this.priority = priority;
            this.remoteAddress = remoteAddress;
            this.request = new STUNMessage( 1, STUNMessage.createTID() );
            this.request.addAttribute( new IcePriorityAttr(priority) );
        }

        public int getPriority()
        {
            return priority;
        }


        public InetSocketAddress getAddress()
        {
            return remoteAddress;
        }

        public STUNMessage getRequest()
        {
            return request;
        }

        public STUNMessage getResponse()
        {
            return response;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("PROBE ");
            sb.append(ISTUNProber.toString(remoteAddress));
            sb.append(" p=").append(priority);
            sb.append(response != null ? " Response" : " No Response");
            return sb.toString();
        }
    }

    /**
     * The field starts at READY, but the constructor sets INIT, so startServer can be called only
     * once.
     */
    private volatile State  state = State.READY;
    private volatile Probe  useCandidate;
    private BindReceived bindReceived;
    private Done proberDone;
    private Timer timer = new Timer();
    private DatagramSocket socket;
    /**
     * A request with this transaction id still gets answered but does not start probing; when it
     * is null, Arrays.equals fails for any non-null id, so every request starts it.
     */
    private byte[] excludeTransactionId;
    private boolean isMaster;
    /**
     * Shared by the receive thread, the timer thread and callers; iteration locks on the list
     * itself, as a synchronizedList requires.
     */
    private List<Probe> probes = Collections.synchronizedList(new ArrayList<Probe>());

    public ISTUNProber(boolean isMaster, DatagramSocket socket)
    {
        this.state = State.INIT;
        this.isMaster = isMaster;
        this.socket = socket;
    }

    public static String toString(InetSocketAddress addr)
    {
        return addr.getAddress().getHostAddress()+":"+addr.getPort();
    }


    public Probe getUseCandidate()
    { return useCandidate; }

    public State getState()
    { return state; }

    public List<Probe> getProbes()
    { return probes; }

    /**
     * Copies the elements into the prober's own list, so later changes to the caller's list are
     * not seen.
     */
    public void setProbes(List<Probe> list)
    {
        probes.clear();
        probes.addAll(list);
    }


    public void setBindReceived(BindReceived bindReceived, byte[] excludeTransactionId)
    {
        this.bindReceived = bindReceived;
        this.excludeTransactionId = excludeTransactionId;
    }


    /**
     * The Done callback must be given here, because run() calls it unconditionally on exit.
     */
    public void startServer(List<Probe> probes, Done proberDone)
        throws SocketException
    {
        if(state != State.INIT) throw new IllegalStateException("state must be INIT, not " + state);
        this.state = State.READY;
        this.proberDone = proberDone;
        setProbes(probes);
        // A short receive timeout lets the loop in run() check the state about every 50 ms instead
        // of blocking forever.
        socket.setSoTimeout(SOCKET_SO_TIMEOUT);
        new Thread(this).start();
    }

    /**
     * Only the first call in READY schedules the timer, with no initial delay, so probing starts
     * at once and later calls do nothing.
     */
    public void startClients()
    {
        if(state == State.READY)
        {
            state = State.TEST;
            timer.schedule(new ResendTimerTask(this), 0, RESEND_DELAY);
        }
    }

    /**
     * Sends only probes still lacking a response, sleeping between sends but not before the first.
     * A send failure is logged and the loop moves on to the next probe.
     */
    public void resend()
    {
        boolean firstSend = true;
        for(int i=0;i<probes.size();i++)
        {
            Probe probe = probes.get(i);
            if(probe.response == null)
            {
                try
                {
                    if(!firstSend)
                    {
                        try { Thread.sleep(DELAY_BETWEEN_TESTS); } catch(InterruptedException iex){}
                    }
                    sendRequest(probe);
                    firstSend = false;
                }
                catch(Throwable t)
                {
                    log.error("cannot send request", t);
                }
            }
        }
    }

    /**
     * Used by the master in RESULT; sending stops once the chosen probe's new request has been
     * answered.
     */
    public void resendUseCandidate()
    {
        if(useCandidate != null && useCandidate.response == null)
        {
            try
            {
                sendRequest(useCandidate);
            }
            catch(Throwable t)
            {
                log.error("cannot send request", t);
            }
        }
    }

    public void sendRequest(Probe probe)
        throws IOException
    {
        // Attribute 37 is the one the timer task adds as IceUseCandidateAttr, so only the log text
        // differs here.
        if( probe.request.getAttribute(37) != null)
            log.debug("send USE_CANDIDATE request " + probe);
        else
            log.debug("send request " + probe);

        ByteBuffer br = probe.request.create();
        DatagramPacket dp = new DatagramPacket(br.array(), br.limit());
        dp.setSocketAddress(probe.remoteAddress);
        socket.send(dp);
    }

    /**
     * Matches by address for incoming requests, returning the first probe in list order.
     */
    private Probe getProbe(InetSocketAddress remoteAddr)
    {
        synchronized(probes)
        {
            Iterator<Probe> iterator = probes.iterator();
            Probe probe;
            while(iterator.hasNext())
            {
                probe = iterator.next();
                if( remoteAddr.equals(probe.remoteAddress) ) return probe;
            }
            return null;
        }
    }

    /**
     * Matches responses by the transaction id of each probe's current request, so answers to a
     * request that was replaced no longer match.
     */
    private Probe getProbe(byte[] transactionId)
    {
        synchronized(probes)
        {
            Iterator<Probe> iterator = probes.iterator();
            Probe probe;
            while(iterator.hasNext())
            {
                probe = iterator.next();
                if( Arrays.equals(transactionId, probe.request.getTransactionID()) )
                    return probe;
            }
            return null;
        }
    }

    /**
     * Receive loop, running on the thread started by startServer until the state is DONE; close()
     * also ends it, because the next receive fails and the loop then sees DONE.
     */
    @Override
    public void run()
    {
        byte data[] = new byte[1024];
        DatagramPacket dp = new DatagramPacket(data, data.length);
        while(state != State.DONE)
        {
            try
            {
                // receive() shrinks the packet length to the last datagram's size, so it is reset
                // to the full buffer each time.
                dp.setLength(data.length);

                try
                {
                    socket.receive(dp);

                    STUNMessage msg = STUNMessage.parse( dp.getData(), 0, dp.getLength() );

                    if(msg == null)
                    { log.error("parse return null"); continue; }

                    InetSocketAddress remoteAddr = new InetSocketAddress(dp.getAddress(), dp.getPort());

                    if(msg.getType() == 1)
                    {
                        // A request from an address not in the list gets a new probe with priority
                        // 15, and a request is sent back to it at once.
                        Probe p = getProbe(remoteAddr);
                        if(p == null)
                        {
                            log.debug("added new prober to address: " + remoteAddr);
                            p = new Probe(remoteAddr, STUN_ADDED_PRIORITY);
                            probes.add(p);
                            sendRequest(p);
                        }

                        if(state == State.READY && !Arrays.equals(excludeTransactionId, msg.getTransactionID()))
                        {
                            log.debug("receive BIND request, start STUN clients...");
                            startClients();
                        }

                        // Cleared after one call, so later requests do not call it again.
                        if(bindReceived != null)
                        {
                            bindReceived.bindReceived(this);
                            bindReceived = null;
                        }

                        //master does not react to USE_CANDIDATE
                        if(!isMaster && msg.getAttribute(37) != null)
                        {
                            log.debug("received request with USE_CANDIDATE flag");
                            // The slave stores the probe and ends the loop, but still answers this
                            // request so the master gets its response; continue skips the second
                            // answer below.
                            useCandidate = p;
                            state = State.DONE;
                            proceedRequest(msg, remoteAddr); //need to send response to master
                            continue;
                        }

                        proceedRequest(msg, remoteAddr);
                    }
                    else //!= Request => Response
                    {
                        proceedResponse(msg, remoteAddr);
                    }
                }
                catch(SocketTimeoutException ste)
                {
                    //it's ok - nothing to do
                }
            }
            catch(Throwable t)
            {
                log.error("error during message processing", t);
            }
        }
        // Cancelling here stops the resend task however the loop ended.
        timer.cancel();
        proberDone.done(this);
    }

    public void close()
    {
        socket.close();
        state = State.DONE;
    }

    /**
     * Answers with type 257 and the request's transaction id, carrying the address the datagram
     * came from. It uses the XOR form when the response has the magic cookie and the plain address
     * attribute (type 1) otherwise.
     */
    private void proceedRequest(STUNMessage request, InetSocketAddress remoteAddr)
        throws IOException
    {
        STUNMessage response = new STUNMessage( 257, request.getTransactionID() );

        IcePriorityAttr pr = (IcePriorityAttr)request.getAttribute( 36 );

        log.debug("received BINDING request from " + remoteAddr.getAddress().getHostAddress() + ":" + remoteAddr.getPort() + (pr != null ? " priority=" + pr.getPriority() : "") );

        if(response.isMagicCookie())
        {
            XorMappedAddressAttr xma = new XorMappedAddressAttr(remoteAddr);
            response.addAttribute(xma);
        }
        else
        {
            AddressAttr ma = new AddressAttr(1, remoteAddr);
            response.addAttribute(ma);
        }

        response.addAttribute(MV_SOFTWARE);

        ByteBuffer bb = response.create();
        DatagramPacket dp = new DatagramPacket(bb.array(), bb.limit());
        dp.setSocketAddress(remoteAddr);
        socket.send(dp);
    }

    /**
     * Keeps only the first response per probe and logs the rest. A response to the chosen
     * USE_CANDIDATE probe ends the loop.
     */
    private void proceedResponse(STUNMessage response, InetSocketAddress remoteAddr)
    {
        Probe p = getProbe( response.getTransactionID() );
        if(p == null)
        {
            log.debug("no prober for response " + response);
        }
        else
        {
            if(p.response == null)
            {
                p.response = response;
                if(p == useCandidate)
                {
                    log.debug("master receive response for USE_CANDIDATE");
                    state = State.DONE;
                }
                else
                {
                    log.debug("received 1st response for " + p);
                }
            }
            else
            {
                log.debug("received duplicated response for " + p);
            }
        }
    }

    public boolean isMaster()
    {
        return isMaster;
    }

    /**
     * Runs every RESEND_DELAY ms on the prober's Timer. counter counts ticks from 1, and while it
     * stays at or under counterLimit the task only resends. The first tick past the limit decides
     * the next state.
     */
    static class ResendTimerTask extends TimerTask
    {
        ISTUNProber prober;
        public ResendTimerTask(ISTUNProber prober)
        {
            this.prober = prober;
            // Ticks 1 to 20 (master) or 1 to 25 (slave) are the TEST phase.
            prober.counterLimit = prober.isMaster() ? MASTER_TESTS : SLAVE_TESTS;
        }

        @Override
        public void run()
        {
            State state = prober.getState();
            prober.counter++;

            if(prober.counter <= prober.counterLimit)
            {
                if(state == State.TEST)
                {
                    prober.resend();
                }
                else if(state == State.RESULT && prober.isMaster())
                {
                    prober.resendUseCandidate();
                }
            }
            else
            {
                // With MASTER_TESTS = 20 this branch runs on tick 21.
                if(state == State.TEST)
                {
                    if(prober.isMaster())
                    {
                        synchronized(prober.probes)
                        {
                            for(Probe p : prober.probes)
                            {
                                if(p.response != null)
                                {
                                    // Picks the highest priority among answered probes; the strict
                                    // < keeps the earlier probe on a tie, so answered priorities
                                    // 10, 30, 30 select the first 30.
                                    if(prober.useCandidate == null || prober.useCandidate.priority < p.priority)
                                    { prober.useCandidate = p; }
                                }
                            }

                            if(prober.useCandidate == null)
                            {
                                log.debug("master is failed, all remote clients did not answer");
                                prober.state = State.DONE;
                                prober.timer.cancel();
                            }
                            else
                            {
                                // The new request has a new transaction id and only the
                                // use-candidate attribute, so late answers to the old request are
                                // not matched to this probe.
                                prober.useCandidate.request = new STUNMessage( 1, STUNMessage.createTID() );
                                prober.useCandidate.request.addAttribute( new IceUseCandidateAttr() );
                                // Clearing the response lets resendUseCandidate send again and
                                // lets proceedResponse record the new answer.
                                prober.useCandidate.response = null; //clear old response for possibility of resending

                                prober.state = State.RESULT;
                                // The limit becomes 30, so tick 21 sends at once and ticks 22 to
                                // 30 resend; tick 31 ends in DONE if no answer came.
                                prober.counterLimit+=MASTER_RESULTS;
                                prober.resendUseCandidate();
                            }
                        }
                    }
                    else
                    {
                        // A slave that already received USE_CANDIDATE has set DONE in run(), so
                        // this mostly takes the wait path: 10 more ticks after tick 25.
                        if(prober.useCandidate == null)
                        {
                            //slave must wait USE_CANDIDATE from master
                            log.debug("slave start wait USE_CANDIDATE");
                            prober.state = State.RESULT;
                            prober.counterLimit+=SLAVE_RESULTS;
                        }
                        else
                        {
                            log.debug("slave stop probing, and receive USE_CANDIATE");
                            prober.state = State.DONE;
                        }
                    }
                }
                else if(state == State.RESULT)
                {
                    if(prober.isMaster())
                    {
                        log.debug("master did not receive response to USE_CANDIDATE");
                    }
                    else
                    {
                        log.debug("slave did not receive request USE_CANDIDATE");
                    }
                    // Reached on the first tick past the extended limit; the receive loop then
                    // exits and cancels the timer.
                    prober.state = State.DONE;
                }
                else
                {
                    log.warn("Wrong state: " + state);
                }
            }
        }
    }

    /**
     * Read and written only by ResendTimerTask; counterLimit is set when the task is built and
     * raised on entering RESULT.
     */
    protected volatile int counter;
    protected volatile int counterLimit;

    public DatagramSocket getSocket()
    {  return socket; }

    /**
     * Marks the selected probe with <<< and >>>; it locks the probe list while iterating so that
     * other threads cannot change it mid-loop.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("PROBER ");
        sb.append(isMaster ? "master " : "slave ");
        sb.append(state);
        sb.append('[');
        boolean isFirst = true;
        synchronized(probes)
        {
            for(Probe p : probes)
            {
                if(!isFirst) { sb.append(','); }
                isFirst=false;
                if(useCandidate == p) sb.append("<<<");
                sb.append(p);
                if(useCandidate == p) sb.append(">>>");
            }
        }
        sb.append(']');
        if(useCandidate == null) sb.append(" NO SELECTED");
        return sb.toString();
    }
}
