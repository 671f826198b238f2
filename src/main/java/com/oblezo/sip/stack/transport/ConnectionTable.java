/*
 * Maps each TransportInfo to its Connection and removes connections whose expireTime has passed.
 * The constructor schedules a RemoveExpiredJob on SipTimer, which calls removeExpiredLoop every
 * cleanInterval milliseconds until close cancels it. A ConcurrentHashMap lets transport threads
 * add and remove entries while the timer sweeps. An entry dropped by the sweep, by clear or by a
 * put replacement has closeStreams called on it, whereas remove only drops the mapping.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ConnectionTable {

    Logger log;
    long cleanInterval;
    ConcurrentHashMap<TransportInfo, Connection> map;
    RemoveExpiredJob job;

    public ConnectionTable(Logger log, int initialCapacity, long cleanInterval) {
        super();
        this.log = log;
        this.cleanInterval = cleanInterval;
        job = new RemoveExpiredJob(this);
        SipTimer.insert(job, cleanInterval);
        map = new ConcurrentHashMap<TransportInfo, Connection>(initialCapacity);
    }

    public Connection get(TransportInfo ti) {
        return map.get(ti);
    }

    public Connection putIfAbsent(TransportInfo ti, Connection con) {
        // Returns null when con was stored. Otherwise the existing connection is kept and
        // returned, and con is left untouched for the caller to deal with.
        Connection prev = map.putIfAbsent(ti, con);
        if (prev == null) {
            if (log.isDebugEnabled()) {
                log.debug("Added: " + con.name);
            }
        } else {
            log.error("Can't add. Already exist: " + prev.name);
        }
        return prev;
    }

    public void put(TransportInfo ti, Connection con) {
        // Unlike putIfAbsent, the new connection always wins here and the displaced one has its
        // streams closed.
        Connection prev = map.put(ti, con);
        if (prev == null) {
            if (log.isDebugEnabled()) {
                log.debug("Added: " + con.name);
            }
        } else {
            log.error("Replaced: existed " + prev.name + " to new " + con.name);
            prev.closeStreams();
        }
    }

    public void remove(Connection con) {
        // The entry is removed by key alone, so whatever connection is mapped under
        // con.transportInfo is dropped, and no stream is closed here.
        if (map.remove(con.transportInfo) != null) {
            if (log.isDebugEnabled()) {
                log.debug("Removed: " + con);
            }
        }
    }

    public void removeExpiredLoop() {
        // One timestamp is taken for the whole pass, and a connection expires only when that time
        // is strictly past its expireTime. Removing through the iterator is allowed on a
        // ConcurrentHashMap view while other threads keep using the map.
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<TransportInfo, Connection>> itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<TransportInfo, Connection> entry = itr.next();
            Connection cn = entry.getValue();
            if (currentTime > cn.expireTime) {
                cn.closeStreams();
                itr.remove();
                if (log.isDebugEnabled()) {
                    log.debug("Expired: " + cn.toString());
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------------ connection table ------------\n");
        Iterator<Map.Entry<TransportInfo, Connection>> itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<TransportInfo, Connection> entry = itr.next();
            Connection cn = entry.getValue();
            sb.append(cn.toString()).append('\n');
        }
        sb.append("------------------------------------------\n");
        return sb.toString();
    }

    public void clear() {
        Iterator<Map.Entry<TransportInfo, Connection>> itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<TransportInfo, Connection> entry = itr.next();
            Connection cn = entry.getValue();
            cn.closeStreams();
            itr.remove();
        }
    }

    void close() {
        if (job != null) {
            SipTimer.remove(job);
        }
        // Setting job to null makes a second close skip the timer removal.
        job = null;
        clear();
    }

    static class RemoveExpiredJob extends MVTimerJob {

        ConnectionTable table;

        public RemoveExpiredJob(ConnectionTable table) {
            super(false, true);
            this.table = table;
        }

        @Override
        public long process() {
            table.removeExpiredLoop();
            // Returning cleanInterval, the same delay given to SipTimer.insert in the constructor,
            // keeps the sweep running at a fixed period.
            return table.cleanInterval;
        }
    }
}
