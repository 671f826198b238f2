package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder for the WS and WSS transport: keep-alive timing, message counters and the two
 * listen point lists shared by all connections.
 */
public class WebSocketTransport {
	static long keepAliveSendPingMs;
	static long keepAliveWaitPongMs;

	static final Logger logSend = LoggerFactory.getLogger("WsSend");
	static final Logger logRecv = LoggerFactory.getLogger("WsRecv");
	static final Logger logConn = LoggerFactory.getLogger("WsConn");
	static final Logger logKeepAlive = LoggerFactory.getLogger("WsKeepAlive");

	static final AtomicInteger idGenerator = new AtomicInteger();
	static final AtomicLong sendMessagesNumber = new AtomicLong();
	static final AtomicLong receiveMessagesNumber = new AtomicLong();

	static int connectionTimeout = 10000; // 10 sec

	static final ListenPointList wsListenPoints = new ListenPointList();
	static final ListenPointList wssListenPoints = new ListenPointList();
	
	/**
	 * Only stores the two values, with no range check; they are read as milliseconds elsewhere.
	 */
	public static void setKeepAlive(long sendPingMs, long waitPongMs) {
	    keepAliveSendPingMs = sendPingMs;
	    keepAliveWaitPongMs = waitPongMs;
	}
	
	/**
	 * Synchronized with the other add/remove methods so that lookup, close and list changes do not
	 * interleave for one transport.
	 */
	public static synchronized boolean addWsListenPoint(InetAddress host, int port) throws SipException {
	    return wsListenPoints.addListenPoint(new WsListenPoint(host, port));
	}
	
	public static synchronized boolean addWssListenPoint(InetAddress host, int port) throws SipException {
	    return wssListenPoints.addListenPoint(new WssListenPoint(host, port));
	}
	
	/**
	 * The listen point is closed only after it has left the list, so a lookup made afterwards
	 * never returns a closed one.
	 */
	public static synchronized boolean removeWsListenPoint(InetAddress host, int port) throws SipException {
	    ListenPoint lp = wsListenPoints.removeListenPoint(host, port);
	    if (lp != null)
	        lp.close();
	    return lp != null;
	}
	
	public static synchronized boolean removeWssListenPoint(InetAddress host, int port) throws SipException {
	    ListenPoint lp = wssListenPoints.removeListenPoint(host, port);
	    if (lp != null)
	        lp.close();
	    return lp != null;
	}
	
	public static ListenPoint[] getWsListenPoints() {
	    return wsListenPoints.getAllListenPoints();
	}

	public static ListenPoint[] getWssListenPoints() {
	    return wssListenPoints.getAllListenPoints();
	}
	
	
	public static ListenPoint[] getWsListenPoints(InetAddress host) {
	    return wsListenPoints.getListenPoint(host);
	}
	
	public static ListenPoint[] getWssListenPoints(InetAddress host) {
	    return wssListenPoints.getListenPoint(host);
	}
	
	public static ListenPoint getWsListenPoint(InetAddress host, int port) {
	    return wsListenPoints.getListenPoint(host, port);
	}
	
	public static ListenPoint getWssListenPoint(InetAddress host, int port) {
	    return wssListenPoints.getListenPoint(host, port);
	}

	/**
	 * Works on a snapshot array, so a failure on one entry (swallowed here) does not stop the
	 * others from being removed.
	 */
	public static void removeAllWsListenPoints() {
	    ListenPoint[] lps = wsListenPoints.getAllListenPoints();
	    for(ListenPoint lp : lps) {
	        try {
	        	removeWsListenPoint(lp.getAddress(), lp.getPort());
	        } catch(Throwable e) {
	        }
	    }
	}

	public static void removeAllWssListenPoints() {
	    ListenPoint[] lps = wssListenPoints.getAllListenPoints();
	    for(ListenPoint lp : lps) {
	        try {
	        	removeWssListenPoint(lp.getAddress(), lp.getPort());
	        } catch(Throwable e) {
	        }
	    }
	}

	/**
	 *	Get number of send/receive messages via transport
	 * @param send - if true then get number of send messages, else get number of receive messages
	 * 
	 * @return messages number 
	 */
	public static long getMessagesNumber(boolean send) {
		return send ? sendMessagesNumber.get() : receiveMessagesNumber.get();
	}

	public static void clearMessagesNumber(boolean send) {
		if(send)
			sendMessagesNumber.set(0);
		else
			receiveMessagesNumber.set(0);
	}

	

	/**
	 *	This method associate/find WebSocketConnection (existing connection, if find, or create new).
	 *	It also starts a thread for a newly opened WebSocketConnection.
	 *
	 * @param message - message to send
	 * @param ti - TransportInfo, must contain current WS or WSS address
	 * @param flags - additional flags
	 * @exception SipException if error
	 */
	public static void sendMessage(SipMessage message, TransportInfo ti, int flags)
			throws SipException {
		
		// check if the ListenPoint closed or not 
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		if(lp != null) {
			if(lp.isClosed()) {
				logConn.warn("transport info: listen point is closed. Close connection");

				// close current connection
				WebSocketConnection connection = (WebSocketConnection)ti.getConnection();
				if(connection != null) {
					connection.closeStreams();
					// clear connection
					ti.setConnection(null);
				}

				// and reset ListenPoint
				logConn.debug("transport info: reset listen point...");
				// If no other address has an open listen point the send fails with an exception
				// rather than a transport error callback.
				if(!ti.searchFirstUsableAddress())
					throw new SipException("No exist listen point for addresses: " + ti);
			}
		}
		
		// Only WS and WSS addresses are accepted; any other transport is reported as an error
		// before a connection is looked up.
		String err = ti.checkCurrentAddress(null);
		if(err == null) {
			Transport transport = ti.getCurrentAddressTransport();
			if(transport != Transport.WS && transport != Transport.WSS)
				err = "Wrong transport" + transport.name() + " (must be WS or WSS)";
		}

		if(err != null) {
			logSend.error("sendMessage " + err);
			throw new SipException(err);
		}

		WebSocketConnection connection;
		synchronized (ti) { // one lookup/create of the connection per transport info at a time
		connection = (WebSocketConnection)ti.getConnection();
		if (connection != null) {
			// State 4 is closed; a closed connection left in ti would be reused, so it is cleared
			// and a new one created below.
			if(connection.getState() == Connection.CLOSED) { // closed
				connection = null;
				ti.setConnection(null);
				logConn.error("sendMessage: clear closed connection from ti");
			}
		}
		if (connection == null) { // new connection
			// Without the create flag no new connection is opened; the caller gets a transport
			// error callback instead of an exception.
			if (!TransportManager.isCreateFlag(flags)) {
				if (logConn.isWarnEnabled()) {
					logConn.warn("sendMessage - connection no exists (no create flag): " + ti);
				}
				TransportManager.transportError(flags, ti, 
						new RuntimeException("Non exist ws/wss connection"));
				return;
			}
			connection = new WebSocketConnection(ti);
			ti.setConnection(connection);
		}
		} // synchronized (ti)

		// The connection lock makes one writer at a time, and ensures that only one caller opens a
		// new connection and starts its thread.
		synchronized (connection) { // locked for one writing until exit 
			// check open/close status
			int connectionState = connection.getState();
			switch (connectionState) {
			// A failed open closes the connection and reports through transportError; the message
			// is not written and no thread is started.
			case Connection.OPENING: { // new: first time open, new socket and thread
				try {
					// open new independent connection
					connection.openConnection();
				} catch(Throwable e) {
					String error = "Can't establish connection: " + connection; 
					logConn.error(error, e);

					connection.closeConnection();
					TransportManager.transportError(flags, ti, e);
					return;
				}
				// run new connection thread
				new Thread(connection).start();
				// no break, continue ACTIVE write...
			}  // no break;
			
			// State 0 falls through to here, so the first message is written right after the open.
			// Write errors are reported to the callback and never thrown.
			case Connection.OPEN: { // active
				try { 
					connection.write(message);
				} catch(Throwable e) {
					if (logConn.isWarnEnabled()) {
						logConn.warn("sendMessage write error", e);
					}
					TransportManager.transportError(flags, ti, e);
				}
			} break;

			case Connection.CLOSED: { // closed
				ti.setConnection(null);
				logConn.error("sendMessage: WebSocketConnection is closed");
				TransportManager.transportError(flags, ti, 
						new RuntimeException("WebSocketConnection is closed"));
			} break;

			// Any other state drops the message silently, with no error callback.
			default: break; // do nothing
			} // end switch

		} // synchronized
	}

	
}
