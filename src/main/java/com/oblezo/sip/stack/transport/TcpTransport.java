package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static TCP settings and counters shared by all connections; listen point and send calls are
 * routed to the NIO or OIO implementation according to useNio.
 */
public class TcpTransport {
  static final int CONNECTION_TABLE_INITIAL_SIZE = 100;
  static ConnectionTable connectionTable;
  static boolean useNio;

  static final Logger logSend = LoggerFactory.getLogger("TcpSend");
  static final Logger logRecv = LoggerFactory.getLogger("TcpRecv");
  static final Logger logWaitConn = LoggerFactory.getLogger("TcpWaitConn");
  static final Logger logConn = LoggerFactory.getLogger("TcpConn");
  static final Logger logConnTable = LoggerFactory.getLogger("TcpConnTable");
  static final Logger logKeepAlive = LoggerFactory.getLogger("TcpKeepAlive");
  static final Logger logSel = LoggerFactory.getLogger("TcpSel");

  static final AtomicLong sendMessagesNumber = new AtomicLong();
  static final AtomicLong receiveMessagesNumber = new AtomicLong();
  static final AtomicInteger idGenerator = new AtomicInteger();

  static int backlog = 200; // incoming connection queue length
  static final ListenPointList listenPoints = new ListenPointList();
  static int soTimeout = 1000; // in milliseconds
  static long connKeepAlive = 300000; // default: 5 min, in ms
  static long cleaningInterval = 60000;
  static int connectionTimeout = 10000; //10 sec in ms

  /**
   * if true the stack sends 2 line delimeter sequences for KeepAlive and waits single 2 line delimieter sequence.<br>
   * If wrong pong messages are received or don't received pong replies during CRLFKeepAliveWaitPongMs then this rule is disabled.
   */
  static boolean CRLFKeepAlive = true;

  /**
   * connection selects ping time as connKeepAlive/2 but minimum soTimeout*3<br>
   * so this field has meaning only when keepAlive less really needed<br>
   * if set zero no PING messages sent to opposite side
   */
  static long CRLFKeepAliveSendPingMs = 0;

  /**
   * no need pong reply if set zero
   */
  static long CRLFKeepAliveWaitPongMs = 0;
  static boolean acceptIncomingConnection = true;

  public static boolean isUseNio() {
    return useNio;
  }

  /**
   * all currently opened connection continue use NIO or OIO previous turn
   * @param useNio
   */
  public static void setUseNio(boolean useNio) {
    TcpTransport.useNio = useNio;
  }

  public static boolean isOn() {
    return listenPoints.size() > 0 ? true : false;
  }

  public static int getSoTimeout() {
    return soTimeout;
  }

  /**
   * call after successful send or receive message
   * @param con
   */
  public static void resetExpiredTime(Connection con) {
    // Example: with the default 300000 ms keep-alive, a send at time T keeps the connection until
    // T+300000.
    con.expireTime = System.currentTimeMillis() + getConnKeepAlive();
  }

  public static int getBacklog() {
    return backlog;
  }

  /**
   * lenght of queue of incoming connections for shared server socket<br>
   * connections to this socket could be incomming connection for all sockets in one IP listen point<br>
   * the changes will apply to not yet opened sockets
   * @param n
   */
  public static void setBacklog(int n) {
    backlog = n;
  }

  /**
   * after last meaningfull activity the connection closed after elapsed ms
   * @return
   */
  public static long getConnKeepAlive() {
    return connKeepAlive;
  }

  /**
   * after last meaningfull activity the connection closed after elapsed ms
   * @param ms
   */
  public static void setConnKeepAlive(long ms) {
    connKeepAlive = ms;
  }

  public static void setCleaningInterval(long ms) {
    cleaningInterval = ms;
  }

  public static long getCleaningInterval() {
    return cleaningInterval;
  }

  public static void createConnectionTable() {
    connectionTable = new ConnectionTable( logConnTable, CONNECTION_TABLE_INITIAL_SIZE, cleaningInterval);
  }

  public static ConnectionTable getConnectionTable() {
    return connectionTable;
  }

  public static void clearConnectionTable() {
    if (connectionTable != null) connectionTable.clear();
  }

  public static void setCRLFKeepAlive(boolean enable, long sendPingMs, long waitPongMs) {
    CRLFKeepAlive = enable;
    CRLFKeepAliveSendPingMs = sendPingMs;
    CRLFKeepAliveWaitPongMs = waitPongMs;
  }

  public static boolean getCRLFKeepAlive() {
    return CRLFKeepAlive;
  }

  public static long getCRLFKeepAliveSendPingMs() {
    return CRLFKeepAliveSendPingMs;
  }

  public static long getCRLFKeepAliveWaitPongMs() {
    return CRLFKeepAliveWaitPongMs;
  }

  public static void setAcceptIncomingConnection(boolean set) {
    acceptIncomingConnection = set;
  }

  public static boolean getAcceptIncomingConnection() {
    return acceptIncomingConnection;
  }

  public static int getConnectionTimeout() {
    return connectionTimeout;
  }

  public static void setConnectionTimeout(int timeout) {
    connectionTimeout = timeout;
  }

  /**
   * Tries each port from minPort to maxPort inclusive and returns the first one that opens. Ports
   * already listening return false and are skipped, like failing ones. Throws if none opens,
   * including when minPort > maxPort.
   */
  public static int addListenPointSearchFreePort( InetAddress host, int minPort, int maxPort) throws SipException {
    int port;
    for (port = minPort; port <= maxPort; port++) {
      try {
        if (addListenPoint(host, port)) return port;
      } catch (SipException e) {
      }
    }
    throw new SipException("Can't open tcp socket in port range: " + minPort + ".." + maxPort + " at host: " + host);
  }

  /**
   * Removes every listen point, ignoring errors, so one failure does not stop the rest.
   */
  public static void removeAllListenPoints() {
    ListenPoint[] lps = listenPoints.getAllListenPoints();
    for (ListenPoint lp : lps) {
      try {
        removeListenPoint( lp.getAddress(), lp.getPort());
      } catch (Throwable e) {
      }
    }
  }

  public static ListenPoint[] getListenPoints() {
    return listenPoints.getAllListenPoints();
  }

  public static ListenPoint[] getListenPoints(InetAddress host) {
    return listenPoints.getListenPoint(host);
  }

  public static ListenPoint getListenPoint(InetAddress host, int port) {
    return listenPoints.getListenPoint(host, port);
  }

  /**
   * allow to observe asynchronous closing connection
   * @param conClosed callback
   * @param ti
   * @return false if NON exist connection for this TransportInfo or CLOSED already
   */
  public static boolean setConnectionClosedCallback( ConnectionClosedCallback conClosed, TransportInfo ti) {
    // Returns false when the connection is absent or in state 4 (closed).
    Connection con = connectionTable.get(ti);
    if (con == null || con.getState() == Connection.CLOSED) {
      return false;
    }
    con.connectionClosedCallback = conClosed;
    return true;
  }

  /**
   * The new timeout is stored first, so it applies to later sockets even if updating an existing
   * socket throws. Points handled before the failure keep the new value; the rest keep the old
   * one.
   */
  public static void setSoTimeout(int soTimeout) throws SipException {
    TcpTransport.soTimeout = soTimeout;
    ListenPoint[] points = listenPoints.getAllListenPoints();
    for (ListenPoint lp : points) {
      try {
        ((ServerSocket)lp.getSocket()).setSoTimeout(soTimeout);
      } catch (Throwable e) {
        throw new SipException("SO_TIMEOUT", e);
      }
    }
  }

  public static long getMessagesNumber( boolean send) {
    return (send ? sendMessagesNumber.get() : receiveMessagesNumber.get());
  }

  public static void clearMessagesNumber( boolean send) {
    if (send) {
      sendMessagesNumber.set(0);
    } else {
      receiveMessagesNumber.set(0);
    }
  }

  public static boolean addListenPoint(InetAddress host, int port) throws SipException {
    // Only the current useNio value is used; points opened under the other mode must be removed
    // with the same setting.
    return (useNio) ? NioTcpTransport.addListenPoint(host, port) : OioTcpTransport.addListenPoint(host, port);
  }

  public static boolean removeListenPoint(InetAddress host, int port) throws SipException {
    return (useNio) ? NioTcpTransport.removeListenPoint(host, port) : OioTcpTransport.removeListenPoint(host, port);
  }

  public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
    if (useNio) {
      NioTcpTransport.sendMessage(message, ti, flags);
    } else {
      OioTcpTransport.sendMessage(message, ti, flags);
    }
  }


}
