/*
 * Describes a local address, port and transport on which the stack accepts traffic, with a closed
 * flag that close sets; subclasses supply the transport and the socket. Two listen points are
 * equal when their transport, port and raw address bytes match. toString and its static array
 * variant format listen points for logs.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

public abstract class ListenPoint {

    InetAddress localHost;
    int localPort;
    boolean isClosed;

    public abstract Transport getTransport();
    public abstract Object getSocket();

    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(localHost, localPort);
    }

    public InetAddress getAddress() {
        return localHost;
    }

    public int getPort() {
        return localPort;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void close() {
        isClosed = true;
    }

    public boolean isIPv6() {
        return localHost instanceof Inet6Address;
    }

    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if (o instanceof ListenPoint) {
            ListenPoint other = (ListenPoint) o;
            // Addresses are compared by their raw bytes through equalsLocalHost, so both localHost
            // fields must be non-null.
            if (getTransport() == other.getTransport() &&
                    localPort == other.localPort &&
                    equalsLocalHost(other)) {
                b = true;
            }
        }
        return b;
    }

    public boolean equalsLocalHost(ListenPoint other) {
        return Arrays.equals(localHost.getAddress(), other.localHost.getAddress());
    }

    @Override
    public int hashCode() {
        // The transport is left out of the hash, so TCP and TLS points on the same address and
        // port share a hash value but are still unequal.
        return ((localHost != null) ? localHost.hashCode() : 0) * 17 + localPort;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTransport().name());
        sb.append('/');
        sb.append(localHost.getHostAddress());
        sb.append(':');
        sb.append(localPort);
        if (isClosed) {
            sb.append(" (closed)");
        }
        return sb.toString();
    }

    /**
     * A null array yields a fixed message and null slots print as "null". For example, one TCP
     * point followed by an empty slot gives "[TCP/host:5060,null]".
     */
    public static String toString(ListenPoint[] lps) {
        String s;
        if (lps == null) {
            s = "null instead array of listen points";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int ix = 0; ix < lps.length; ix++) {
                ListenPoint lp = lps[ix];
                if (lp == null) {
                    sb.append("null");
                } else {
                    sb.append(lp.toString());
                }
                if (ix != (lps.length - 1)) {
                    sb.append(",");
                }
            }
            sb.append("]");
            s = sb.toString();
        }
        return s;
    }

}
