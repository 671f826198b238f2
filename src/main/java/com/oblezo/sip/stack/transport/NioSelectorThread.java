/*
 * Runs one java.nio Selector on its own thread and hands ready channels to
 * TransportManager.threadPool. Other threads do not touch the selector directly: register,
 * setInterestOps and addInterestOps queue a SelectorWork and wake the selector, and the selector
 * thread applies the queued works before dispatching ready keys. Before a ready operation goes to
 * the pool, its interest bit is cleared, so the selector stops reporting it until the connection
 * asks again. A failure inside a dispatched task closes that connection's streams.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class NioSelectorThread extends Thread {

    /**
     * These thresholds only trigger warnings: crossing either one logs a warning and resets its
     * counter.
     */
    static int MAX_PREMATURE_COUNTER = 100;
    static int MAX_SELECT_COUNTER = 1000000;

    Logger log;
    Selector selector;
    ConcurrentLinkedQueue<SelectorWork> worksQueue;

    int prematureCounter;
    int selectCounter;
    boolean pleaseStop = false;

    public NioSelectorThread(Logger log) {
        try {
            this.log = log;
            selector = Selector.open();
            worksQueue = new ConcurrentLinkedQueue<SelectorWork>();
        } catch (Throwable e) {
            log.error("Cannot create selector", e);
        }
    }

    /**
     * Builds a log label with a leading space before each bit name; OP_READ|OP_WRITE gives " WRITE
     * READ".
     */
    static String opsName(int ops) {
        StringBuilder sb = new StringBuilder();
        if ((ops & SelectionKey.OP_ACCEPT) != 0) {
            sb.append(" ACCEPT");
        }
        if ((ops & SelectionKey.OP_CONNECT) != 0) {
            sb.append(" CONNECT");
        }
        if ((ops & SelectionKey.OP_WRITE) != 0) {
            sb.append(" WRITE");
        }
        if ((ops & SelectionKey.OP_READ) != 0) {
            sb.append(" READ");
        }
        return sb.toString();
    }

    void pleaseStop() {
        pleaseStop = true;
        // wakeup makes a blocked select return, so run sees the flag and leaves its loop.
        selector.wakeup();
    }

    public void register(NioConnection con, int ops) {
        log.debug("ask: register" + opsName(ops) + " " + con.name);
        // Registration is queued because SelectableChannel.register blocks while another thread is
        // inside select on the same selector; the wakeup lets the selector thread perform it.
        worksQueue.add(new SelectorWork(con, true, ops, true));
        selector.wakeup();
    }

    public void setInterestOps(NioConnection con, int ops) {
        log.debug("ask: set" + opsName(ops) + " " + con.name);
        worksQueue.add(new SelectorWork(con, false, ops, true));
        selector.wakeup();
    }

    public void addInterestOps(NioConnection con, int ops) {
        log.debug("ask: add" + opsName(ops) + " " + con.name);
        // set=false means the ops are OR-ed into the current interest set instead of replacing it.
        worksQueue.add(new SelectorWork(con, false, ops, false));
        selector.wakeup();
    }

    @Override
    public void run() {

        if (log.isDebugEnabled()) {
            log.debug("selector started");
        }

        // Any Throwable from an iteration is logged and the loop goes on, so one bad key or work
        // item does not stop the selector.
        while (!pleaseStop) {
            try {
                selectIteration();

                if (selectCounter > MAX_SELECT_COUNTER) {
                    log.warn("select counter is big");
                    selectCounter = 0;
                }
                if (prematureCounter > MAX_PREMATURE_COUNTER) {
                    log.warn("too many premature returns from select");
                    prematureCounter = 0;
                }

            } catch (Throwable e) {
                log.error("error", e);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("selector stopped");
        }
    }

    void selectIteration() throws IOException {

        try {
            log.debug("wait");
            int selectedKeys = selector.select();
            log.debug("selected=" + selectedKeys);
            selectCounter++;

            // A return counts as premature only when nothing was selected and no work is queued. A
            // wakeup from register gives zero selected keys but a non-empty queue, so it is
            // handled normally.
            if ((selectedKeys == 0) && worksQueue.isEmpty() && selector.selectedKeys().isEmpty()) {
                log.debug("premature wakeup");
                prematureCounter++;
            } else {
                prematureCounter = 0;

                // execute works
                while (!worksQueue.isEmpty()) {

                    SelectorWork work = worksQueue.poll();

                    if (work.register) {
                        log.debug("exec: register" + opsName(work.ops) + " " + work.con.name);
                        // The connection is stored as the key's attachment, which is how ready
                        // keys are mapped back to it below.
                        work.con.key = work.con.channel.register(selector, work.ops, work.con);
                    } else if (work.set) {
                        log.debug("exec: set" + opsName(work.ops) + " " + work.con.name);
                        SelectionKey key = work.con.key;
                        if (key != null) {
                            work.con.key.interestOps(work.ops);
                        }
                    } else {
                        log.debug("exec: add" + opsName(work.ops) + " " + work.con.name);
                        SelectionKey key = work.con.key;
                        if (key != null) {
                            key.interestOps(key.interestOps() | work.ops);
                        }
                    }
                }

                // read write
                Set<SelectionKey> keys = selector.selectedKeys();
                if (keys.isEmpty()) {
                    log.debug("keys is empty");
                } else {

                    Iterator<SelectionKey> i = keys.iterator();
                    while (i.hasNext()) {

                        SelectionKey key = i.next();
                        // Each key is removed from the selected set before it is handled; the
                        // selector never removes it itself, so it would be seen again on the next
                        // pass.
                        i.remove();
                        final NioConnection con = (NioConnection) key.attachment();
                        // An invalid key is only logged; the connection is not touched here.
                        if (!key.isValid()) {

                            log.debug("sel: invalid connection " + con.toString());

                        } else if (key.isWritable()) {

                            // Only one readiness is dispatched per key per pass, in the order
                            // write, read, connect. A key that is both writable and readable still
                            // has read interest set, so its read is reported on a later select.
                            log.debug("sel: WRITE " + con.name);
                            // remove write readiness interest
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                            // The I/O runs on the pool rather than the selector thread, and any
                            // failure closes the connection's streams.
                            TransportManager.threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        con.channelWriteSync();
                                    } catch (Throwable e) {
                                        log.error("channel write error " + con.toString(), e);
                                        con.closeStreams();
                                    }
                                }
                            });

                        } else if (key.isReadable()) {

                            log.debug("sel: READ " + con.name);
                            // remove read readiness interest
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
                            TransportManager.threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        con.channelReadSync();
                                    } catch (Throwable e) {
                                        log.error("channel read error " + con.toString(), e);
                                        con.closeStreams();
                                    }
                                }
                            });

                        } else if (key.isConnectable()) {

                            log.debug("sel: CONNECT " + con.name);
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                            TransportManager.threadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        con.finishConnect();
                                    } catch (Throwable e) {
                                        log.error("channel connect error " + con.toString(), e);
                                        con.closeStreams();
                                    }
                                }
                            });
                        }
                    }
                }
            }

        } catch (CancelledKeyException ex) {

            // A key cancelled by another thread during the pass ends this iteration quietly, and
            // the run loop selects again.
            if (log.isDebugEnabled()) {
                log.debug("CancelledKeyException", ex);
            }

        }
    }

    static class SelectorWork {

        NioConnection con;
        /**
         * register takes priority; set is consulted only when register is false, and it chooses
         * between replacing the interest set and OR-ing into it.
         */
        boolean register;
        int ops;
        boolean set;

        public SelectorWork(NioConnection con, boolean register, int ops, boolean set) {
            super();
            this.con = con;
            this.register = register;
            this.ops = ops;
            this.set = set;
        }
    }
}
