/*
 * Runs the accept loop for one TLS listen point. Each accepted socket becomes an OioTlsConnection,
 * which is put in TlsTransport's connection table and served on its own thread. The loop runs
 * until pleaseStop sets the flag and closes the server socket, which unblocks accept.
 */
package com.oblezo.sip.stack.transport;

import java.io.InterruptedIOException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class OioTlsWaitConnectionThread extends Thread {

  private static final Logger logWaitConn = TlsTransport.logWaitConn;
  private static final Logger logConn = TlsTransport.logConn;

  /**
   * The stop flag is set by pleaseStop from another thread and is checked before each accept
   * attempt.
   */
  boolean pleaseStop;
  OioTlsListenPoint oioTlsListenPoint;

  public OioTlsWaitConnectionThread(OioTlsListenPoint oioTlsListenPoint) {
    super("OioTlsWaitConnectionThread, listen point=" + oioTlsListenPoint.localHost.getHostAddress() + ":" + oioTlsListenPoint.localPort);
    this.oioTlsListenPoint = oioTlsListenPoint;
  }

  @Override
  public void run() {
    if (logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " started");
    SSLSocket socket;
    while (pleaseStop == false) {
      try {
        try {
          sleep(1000L); // short pause before each accept
        } catch (InterruptedException e) {
        }
        // accept blocks for at most the server socket's SO_TIMEOUT. A timeout arrives as
        // InterruptedIOException, which is ignored so that the loop rechecks pleaseStop.
        socket = (SSLSocket) oioTlsListenPoint.serverSocket.accept();
        OioTlsConnection connection = new OioTlsConnection(socket, oioTlsListenPoint);
        // put rather than putIfAbsent, so an incoming connection replaces any entry with the same
        // transport info.
        TlsTransport.connectionTable.put(connection.transportInfo, connection);
        new Thread(connection).start();
        if (logConn.isDebugEnabled()) logConn.debug("Incoming tls connection: " + connection);
      } catch (InterruptedIOException e) {
        // ignore
      } catch (Throwable e) {
        if (pleaseStop == false) {
        }
      }
    }
    if (logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " stopped");
  }

  void pleaseStop() {
    pleaseStop = true;
    try {
      // Closing the socket makes a blocked accept throw, so run wakes without waiting for the
      // timeout. Errors on close are ignored.
      oioTlsListenPoint.serverSocket.close();
    } catch (Throwable e) {
    }
  }
}
