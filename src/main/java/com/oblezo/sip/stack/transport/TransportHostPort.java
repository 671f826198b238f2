/*
 * Holds one transport, one IP address and one port as a value key whose fields cannot be
 * reassigned. Equality compares transport identity, port and raw address bytes, and hashCode mixes
 * the same three parts. Cloning gives a shallow copy that shares the address object.
 */
package com.oblezo.sip.stack.transport;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Тройка (transport,host,port).
 */
public class TransportHostPort implements Cloneable {
    public final Transport transport;
    public final InetAddress host;
    public final int port;

    public TransportHostPort(Transport transport, InetAddress host, int port) {
        this.transport = transport;
        this.host = host;
        this.port = port;
    }

    /**
     * Создание по Transport и InetSocketAddress.
     *
     * @param transport Transport
     * @param hostport  InetSocketAddress
     */
    public TransportHostPort(Transport transport, InetSocketAddress hostport) {
        // An unresolved InetSocketAddress gives a null host here.
        this(transport, hostport.getAddress(), hostport.getPort());
    }

    /**
     * Признак использования IPv6 адресации.
     */
    public boolean isIPv6() {
        return host instanceof Inet6Address;
    }

    /**
     * Возвращение метода транспорта.
     *
     * @return Transport
     */
    public Transport getTransport() {
        return transport;
    }

    /**
     * Возвращение InetAddress.
     *
     * @return InetAddress
     */
    public InetAddress getAddress() {
        return host;
    }

    /**
     * Возвращение порта.
     *
     * @return int порт
     */
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return transport.name() + '/' + host.getHostAddress() + ":" + port;
    }

    @Override
    public int hashCode() {
        // Ints wrap on overflow, which is harmless for a hash.
        return transport.ordinal() + (host.hashCode() + port * 17) * 31;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TransportHostPort) {
            TransportHostPort thp = (TransportHostPort) o;
            // Raw bytes are compared, so attached host names are ignored, and a 4-byte IPv4
            // address never equals a 16-byte IPv6 address.
            return transport == thp.transport && port == thp.port &&
                Arrays.equals(host.getAddress(), thp.host.getAddress());
        }
        return false;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException useless) {
            // Unreachable, since the class implements Cloneable.
            throw new InternalError();
        }
    }
}
