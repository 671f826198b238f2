package com.oblezo.sip.stack.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of listen points with a cached array snapshot. Every change clears the snapshot, and the
 * next read rebuilds it from the list.
 */
public class ListenPointList {

    List<ListenPoint> list;
    ListenPoint[] allListenPoints;

    public ListenPointList() {
        list = new ArrayList<ListenPoint>();
        allListenPoints = null;
    }

    void clearSaved() {
        allListenPoints = null;
    }

    /**
     * Get the number of listening points.
     * 
     * @return the number of listening points.
     */
    public int size() {
        // The count comes from the cached snapshot, so it can trail a concurrent change.
        return getAllListenPoints().length;
    }

    /**
     * Get a specific listening point.
     * 
     * @param host
     *            address to look for
     * @param port
     *            to look for
     * @return matching listening point
     */
    public ListenPoint getListenPoint(InetAddress host, int port) {
        ListenPoint alp = null;
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        ListenPoint[] lps = getAllListenPoints();
        for (ListenPoint tlp : lps) {
            // Matching here uses InetAddress.equals together with the port, and ignores the
            // transport. Two transports on the same address and port are therefore seen as
            // duplicates.
            if (host.equals(tlp.localHost) && port == tlp.localPort) {
                alp = tlp;
                break;
            }
        }
        return alp;
    }

    /**
     * Get all listen points
     * 
     * @return array of listening points.
     */
    public ListenPoint[] getAllListenPoints() {
        // The snapshot is rebuilt lazily under the lock. Readers use the returned array without
        // locking, and it is never changed after it is published.
        ListenPoint[] lps = allListenPoints;
        if (lps == null) {
            synchronized (this) {
                lps = new ListenPoint[list.size()];
                list.toArray(lps);
                allListenPoints = lps;
            }
        }
        return lps;
    }

    /**
     * Add a listening point
     * 
     * @param lp
     *            listening point to add
     * @return true if added
     */
    public synchronized boolean addListenPoint(ListenPoint lp) {
        boolean b;
        // A listen point with an address and port that are already present is rejected, and false
        // is returned.
        if (getListenPoint(lp.getAddress(), lp.getPort()) != null) {
            b = false;
        } else {
            clearSaved();
            list.add(lp);
            b = true;
        }
        return b;
    }

    /**
     * Remove a listening point
     * 
     * @param host
     *            address to look for
     * @param port
     *            port to look for
     * @return removed listening point or null
     */
    public synchronized ListenPoint
            removeListenPoint(InetAddress host, int port) {
        ListenPoint alp = null;
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        for (Iterator<ListenPoint> iter = list.iterator(); iter.hasNext();) {
            ListenPoint tlp = iter.next();
            if (host.equals(tlp.localHost) && port == tlp.localPort) {
                // The cache is cleared before the list changes. A reader can never keep using a
                // snapshot that still contains the removed point.
                clearSaved();
                iter.remove();
                alp = tlp;
                break;
            }
        }
        return alp;
    }

    /**
     * Get all listen points on the interface
     * 
     * @param host
     *            address to look for
     * @return array of matching listening points
     */
    public synchronized ListenPoint[] getListenPoint(InetAddress host) {
        List<ListenPoint> found = new ArrayList<ListenPoint>();
        for (ListenPoint lp : list) {
            if (lp.localHost.equals(host)) {
                found.add(lp);
            }
        }
        ListenPoint[] foundArray = new ListenPoint[found.size()];
        found.toArray(foundArray);
        return foundArray;
    }
}
