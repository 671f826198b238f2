/*
 * Static entry points for the blocking TCP transport: opening and closing server sockets as listen
 * points, and sending a message over a shared connection. State lives in TcpTransport's listen
 * point list and in its connection table, keyed by TransportInfo. sendMessage looks up or creates
 * the connection for the target, opens it under the connection's monitor if it is still INITIAL,
 * starts its reader thread and then writes. Apart from an invalid target address, which is thrown,
 * send failures go to TransportManager.transportError.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;

public class OioTcpTransport {
	private static Logger logSend = TcpTransport.logSend;
	private static Logger logConn = TcpTransport.logConn;
	
	
	/**
	 * Returns false and opens nothing if the host and port already have a listen point. Being
	 * synchronized on the class, it cannot race removeListenPoint.
	 */
	public static synchronized boolean addListenPoint(InetAddress host, int port) throws SipException {
		if(TcpTransport.listenPoints.getListenPoint(host, port) != null) return false; //exist
		ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket(port, TcpTransport.backlog, host);
			// With this timeout, accept in the wait thread throws periodically, and that thread
			// catches the exception and loops again.
			serverSocket.setSoTimeout(TcpTransport.soTimeout);
		}catch(IOException e) {
			throw new SipException("Can't open tcp server socket, address=" + host + ":" + port, e);
		}
		OioTcpListenPoint tlp = new OioTcpListenPoint(host, port, serverSocket);
		if(!TcpTransport.listenPoints.addListenPoint(tlp)) throw new SipException("developing error: can't add listen point");
		return true; 
	}

	/**
	 * Returns false if nothing was registered. Otherwise it asks the accept thread to stop and
	 * joins it, so the accept loop has ended when this returns. An interrupt during the join is
	 * swallowed.
	 */
	public static synchronized boolean removeListenPoint(InetAddress host, int port) throws SipException {
		OioTcpListenPoint tlp = (OioTcpListenPoint) TcpTransport.listenPoints.removeListenPoint(host, port);
		if(tlp == null) return false; //not exist
		tlp.close();
		if(tlp.oioTcpWaitConnectionThread != null) {
			tlp.oioTcpWaitConnectionThread.pleaseStop();
			try {
				tlp.oioTcpWaitConnectionThread.join();
			}catch(InterruptedException e) {
			}
		}
		return true;
	}
	
	
	
	
	
	
	
	
	/**
	 * flags decides, through isCreateFlag, whether a missing connection may be created, and is
	 * passed on to transportError.
	 */
	static void sendMessage(SipMessage message, TransportInfo ti, int flags) throws SipException {
		String err = ti.checkCurrentAddress(Transport.TCP);
		if(err != null) {
			logSend.error("sendMessage " + err);
			throw new SipException(err);
		}
		OioTcpConnection connection;
		search:
		for(;;) {
			connection = (OioTcpConnection) TcpTransport.connectionTable.get(ti);
			if(connection == null && TransportManager.isCreateFlag(flags)) {
				// The clone is what both the table and the new connection hold as their key.
				TransportInfo transportInfo = (TransportInfo) ti.clone();
					connection = new OioTcpConnection(transportInfo);
					// putIfAbsent settles a race between two senders: the loser drops its unopened
					// connection and uses the winner's, so only one socket is dialed per key.
					OioTcpConnection mapConnection = (OioTcpConnection) TcpTransport.connectionTable.putIfAbsent(transportInfo, connection);
					if(mapConnection != null) {
						if(logConn.isWarnEnabled()) logConn.warn("Duplicated connection not added:" + connection + " used :" + mapConnection);
						connection = mapConnection;
					}
			}//connection == null && TransportManager.isCreateFlag(flags)
			// Reached only when no connection exists and the flags forbid creating one; execution
			// then falls through to the error after the loop.
			if(connection == null) break;
			TcpTransport.resetExpiredTime(connection);
			// wait on the same connection until it is usable
			for(;;) {
				switch(connection.getState()) {
				case Connection.STATE_INITIAL:
					// Checked again under the connection's monitor, so only the first sender opens
					// the socket. A sender blocked here finds OPEN on the re-check, and continue
					// re-runs the switch.
					synchronized(connection) {
						if(connection.getState() != Connection.STATE_INITIAL) continue;
						try {
							connection.openSocketAndStreams();
						} catch (IOException e) {
							String error = "Can't establish connection: " + connection;
							// On failure the half-built connection is closed and unlisted. Senders
							// waiting on it then see CLOSED and search again.
							connection.closeConnection();
							logConn.error(error, e);
							TransportManager.transportError(flags, ti, e);
							return;
						}
						// The reader thread starts only after the streams are open, which is the
						// state that run requires.
						new Thread(connection).start();
					}
					break;
				case Connection.STATE_OPEN:
					if(logConn.isTraceEnabled()) logConn.trace("sendMessage - found OPEN connection: " + connection);
					break;
				case Connection.STATE_CLOSED:
					if(logConn.isDebugEnabled()) logConn.debug("sendMessage - found CLOSED connection: " + connection + " search again...");
					// A CLOSED connection can still be listed before its reader thread unlists it;
					// removing it and restarting the search allows a fresh connection.
					TcpTransport.connectionTable.remove(connection);
					continue search;
				default:
					// Any other state is retried by looping on the state.
					continue;
				}
				try {
					connection.write(message);
				}catch(Throwable e) {
					String error = "sendMessage() transport error, send: " + ti + " message:" + message.toShortString(true);
					// After a write failure the connection is closed, so the next send dials
					// again. This message is not resent.
					connection.closeConnection();
					logSend.error(error,e);
					TransportManager.transportError(flags, ti, e);
				}
				return;
			}
		}//for
		if(logConn.isWarnEnabled()) logConn.warn("sendMessage - connection no exists (no create flag): " + ti);
		TransportManager.transportError(flags, ti, new RuntimeException("Non exist tcp connection"));
		return;
	}//sendMessage
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
}
