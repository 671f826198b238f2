/*
 * Manages TLS listen points and sends SIP messages over blocking-socket TLS connections, using
 * state held in TlsTransport: its listen point list, connection table, socket settings and SSL
 * context. addListenPoint opens a configured SSLServerSocket and registers it, and
 * removeListenPoint unregisters it, closes it and stops and joins its accept thread. sendMessage
 * looks up or creates a connection keyed by the TransportInfo, opens it on first use under the
 * connection's lock, starts its reader thread and writes the message. Connection and write
 * failures go to TransportManager.transportError rather than being thrown. The two listen-point
 * methods are synchronized on the class, so a check and the add that follows it cannot interleave
 * with another caller.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;

public class OioTlsTransport {
  private static final Logger logSend = TlsTransport.logSend;
  private static final Logger logConn = TlsTransport.logConn;

  public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
    SSLContext ctx;
    // Returns false without opening anything when a listen point already exists for this host and
    // port.
    if (TlsTransport.listenPoints.getListenPoint(host, port) != null) return false;
    ctx = TlsTransport.getSSLContext();
    SSLServerSocketFactory ssf;
    try {
      ssf = ctx.getServerSocketFactory();
    } catch (Throwable e) {
      throw new SipException("TlsTransport Can't get SSLServerSocketFactory", e);
    }
    SSLServerSocket serverSocket;
    try {
      serverSocket = (SSLServerSocket) ssf.createServerSocket(port, TlsTransport.backlog, host);
      // SO_TIMEOUT bounds each accept() call, so the wait thread wakes up regularly to check its
      // stop flag.
      serverSocket.setSoTimeout(TlsTransport.soTimeout);
      serverSocket.setNeedClientAuth(TlsTransport.needClientAuth);
    } catch (IOException e) {
      throw new SipException("Can't open tls server socket, address=" + host + ":" + port, e);
    }
    TlsTransport.getClientSSLSocketFactory();
    OioTlsListenPoint listenPoint = new OioTlsListenPoint(host, port, serverSocket);
    // The check above runs under the same class lock, so a false return here is treated as an
    // internal error.
    if (!TlsTransport.listenPoints.addListenPoint(listenPoint)) {
      throw new SipException("developing error: can't add listen point");
    }
    return true;
  }

  public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
    // The point is removed from the list before its socket closes, so new lookups stop finding it;
    // returns false if nothing was registered.
    OioTlsListenPoint listenPoint = (OioTlsListenPoint) TlsTransport.listenPoints.removeListenPoint(host, port);
    if (listenPoint == null) return false;
    listenPoint.close();
    // pleaseStop closes the server socket so that a blocked accept returns, and join then waits
    // for the thread to exit. An interrupt during join ends the wait early, and true is still
    // returned.
    if (listenPoint.oioTlsWaitConnectionThread != null) {
      listenPoint.oioTlsWaitConnectionThread.pleaseStop();
      try {
        listenPoint.oioTlsWaitConnectionThread.join();
      } catch (InterruptedException e) {
      }
    }
    return true;
  }

  public static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
    OioTlsConnection connection;
    // A non-null result names why the address is unusable for TLS. This is the only failure here
    // that is reported by exception.
    String err = ti.checkCurrentAddress(Transport.TLS);
    if (err != null) {
      logSend.error("sendMessage " + err);
      throw new SipException(err);
    }
    search:
    while (true) {
      // The outer loop repeats the lookup whenever a CLOSED connection is found and removed.
      connection = (OioTlsConnection) TlsTransport.connectionTable.get(ti);
      if (connection == null && TransportManager.isCreateFlag(flags)) {
        TransportInfo transportInfo = (TransportInfo) ti.clone();
        connection = new OioTlsConnection(transportInfo);
        // putIfAbsent settles a race: if another thread inserted a connection for the same key
        // first, that one is used and the new object is dropped unopened.
        OioTlsConnection mapConnection = (OioTlsConnection) TlsTransport.connectionTable.putIfAbsent(transportInfo, connection);
        if (mapConnection == null) {
          if (logConn.isDebugEnabled()) logConn.debug("Created new TLS connection: " + connection);
        } else {
          if (logConn.isWarnEnabled()) logConn.warn("Duplicated connection not added:" + connection + " used :" + mapConnection);
          connection = mapConnection;
        }
      }
      // With no table entry and no create flag, the error goes to transportError and the method
      // returns normally.
      if (connection == null) {
        if (logConn.isWarnEnabled()) logConn.warn("sendMessage (without CREATE) non exist connection:" + ti);
        TransportManager.transportError(flags, ti, new RuntimeException("Non exist tls connection"));
        break;
      }
      // Each send pushes the connection's expiry forward by the keep-alive time.
      TlsTransport.resetExpiredTime(connection);
      while (true) {
        switch (connection.getState()) {
          case Connection.STATE_INITIAL:
            if (logConn.isDebugEnabled()) logConn.debug("sendMessage create outgoing connection:" + connection);
            // Re-checking the state under the connection's lock lets only one thread open the
            // socket. A thread that lost the race loops to handle the new state.
            synchronized (connection) {
              if (connection.getState() != Connection.STATE_INITIAL) {
                continue;
              }
              try {
                connection.openSocketAndStreams();
              } catch (IOException e) {
                String error = "Can't establish connection: " + connection;
                // The failed connection is closed, so later lookups see it as CLOSED and replace
                // it.
                connection.closeConnection();
                logSend.error(error, e);
                TransportManager.transportError(flags, ti, e);
                return;
              }
              // The reader thread starts only once the streams are open; the break then falls
              // through to the write.
              new Thread(connection).start();
            }
            break;
          case Connection.STATE_OPEN:
            if (logConn.isDebugEnabled()) logConn.debug("sendMessage: existed OPEN connection:" + connection);
            break;
          case Connection.STATE_CLOSED:
            if (logConn.isDebugEnabled()) logConn.debug("sendMessage: found connection CLOSED, search again..." + connection);
            // The dead entry is removed so that the next search creates or finds a replacement.
            TlsTransport.connectionTable.remove(connection);
            continue search;
          default:
            // re-check the state until the connection leaves its transitional state
            continue;
        }
        try {
          // Write errors are logged and passed to transportError instead of being thrown, and the
          // method returns either way.
          connection.write(message);
        } catch (Throwable e) {
          String error = "sendMessage() transport error, send: " + ti + " message:" + message.toShortString(true);
          logSend.error(error, e);
          TransportManager.transportError(flags, ti, e);
        }
        return;
      }
    }
  }

}
