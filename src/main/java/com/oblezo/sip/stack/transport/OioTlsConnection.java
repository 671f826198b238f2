/*
 * Carries SIP messages over one TLS socket that was either dialed out or accepted. Unlike the TCP
 * connection, openStreams runs the handshake under its own read timeout before setting the normal
 * one. An accepted socket gets no streams in its constructor; its reader thread opens them in run,
 * so a slow or failed handshake holds up only that thread. Once OPEN, run reads and dispatches
 * messages and handles CRLF keep-alives as the TCP version does, and each exit through
 * closeConnection unlists the connection from TlsTransport's table and fires the closed callback.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

public class OioTlsConnection extends Connection implements Runnable {

	private static final Logger logSend = TlsTransport.logSend;
	private static final Logger logRecv = TlsTransport.logRecv;
	private static final Logger logConn = TlsTransport.logConn;
	private static final Logger logKeepAlive = TlsTransport.logKeepAlive;

	private InputStream inStream;
	private OutputStream outStream;
	private SSLSocket socket;

	SSLSocket getSocket() { return socket; }
	
	OioTlsConnection(TransportInfo transportInfo) {
		super(true, false, TlsTransport.idGenerator.incrementAndGet());
		TlsTransport.resetExpiredTime(this);
		this.transportInfo = transportInfo;
		this.state = STATE_INITIAL;
	}
	// accepted ( server )
	OioTlsConnection(SSLSocket socket, OioTlsListenPoint tlp) throws IOException {
		// No streams and no state are set here; the handshake is left to run on the connection's
		// own thread.
		super(true, true, TlsTransport.idGenerator.incrementAndGet());
		TlsTransport.resetExpiredTime(this);
		this.socket = socket;
		// The table key is built from the peer's address and port plus the accepting listen point.
		this.transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), tlp);
		this.remoteHost = socket.getInetAddress();
		this.remotePort = socket.getPort();
		this.localHost = socket.getLocalAddress();
		this.localPort = socket.getLocalPort();
	}

	/**
	 * Called by the dialing side while INITIAL. It binds to the listen point's address on port 0
	 * and records the ephemeral port after connecting.
	 */
	void openSocketAndStreams() throws IOException, SipException {
		TransportHostPort remoteAddress = transportInfo.getCurrentAddress();
		ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
		this.remoteHost = remoteAddress.getAddress();
		this.remotePort = remoteAddress.getPort();
		this.localHost = listenPoint.getAddress();
		this.localPort = 0;
		if (logConn.isDebugEnabled())
			logConn.debug(" Connecting... " + toString());
		SSLSocketFactory clientSocketFactory = TlsTransport.getClientSSLSocketFactory();
		socket = (SSLSocket) clientSocketFactory.createSocket();
		socket.bind(new InetSocketAddress(localHost, localPort));
		// Socket modes are applied before connect, so they are in force for the handshake that
		// openStreams starts.
		TlsTransport.setSocketModes.setSocketModes(socket);
		socket.connect(new InetSocketAddress(remoteHost, remotePort), TlsTransport.connectionTimeout);
		if (logConn.isDebugEnabled())
			logConn.debug(name + " Connected");
		this.localPort = socket.getLocalPort();
		openStreams();
	}
	

	private void openStreams() throws IOException {
		// setting timeout for trusting and key confirmation
		socket.setSoTimeout(TlsTransport.getHandshakeSoTimeout());
		// Blocks until the handshake ends or throws. An exception leaves the state unchanged, so
		// the connection never reaches OPEN.
		socket.startHandshake();
		// After the handshake, the regular read timeout replaces the handshake one for message
		// reads.
		socket.setSoTimeout(TlsTransport.getSoTimeout());
		logConn.debug(name + " Handshake complete");
		outStream = socket.getOutputStream();
		inStream = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
		state = STATE_OPEN;
		if (!openAsServer && TlsTransport.getCRLFKeepAlive()) {
			startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(),
					TlsTransport.getCRLFKeepAliveWaitPongMs());
		}
	}
	
	
	@Override
	void write(byte[] rawMessage) throws SipException, IOException {
		// The lock keeps PONG bytes from interleaving with a message being written by another
		// thread.
		synchronized (outStream) {
			outStream.write(rawMessage, 0, rawMessage.length);
			outStream.flush();
		}
	}

	void write(SipMessage message) throws SipException, IOException {
		synchronized (outStream) {
			// The NAT contact change is made inside the lock, just before serialization, and is
			// given the live TLS socket.
			if(TransportManager.natTraversalContact) TransportManager.doNatTraversalContact(socket, message);
			message.writeTo(outStream);
			outStream.flush();
		}
		// Logging and counting come after the lock, so a write that throws is neither logged nor
		// counted.
		if(logSend.isDebugEnabled()) logSend.debug(printSendMessage(message.toString()));
		else if(logSend.isInfoEnabled()) logSend.info("Send: " + remoteHost.getHostAddress() 
				+ ":" + remotePort
				+ message.toShortString(true));
		TlsTransport.sendMessagesNumber.incrementAndGet();
	}

	@Override
	void closeStreams() {
		// The null checks let this run on a connection whose streams were never opened, such as an
		// accepted one whose handshake failed.
		if (state != STATE_CLOSED) {
			stopCRLFKeepAlive();
			state = STATE_CLOSED;
			try {
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
			} catch (Throwable e) {
			}
			try {
				if (outStream != null) {
					outStream.close();
					outStream = null;
				}
			} catch (Throwable e) {
			}
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Throwable e) {
			}
			socket = null;
		}
	}
	@Override
	void closeConnection() {
		closeStreams();
		// Once unlisted, a later send for the same key has to create a new connection.
		TlsTransport.connectionTable.remove(this);
	}
	
	@Override
	public void run() {
		// Accepted connections still need their handshake; on failure the state stays non-OPEN and
		// the check below closes the connection and ends the thread.
		if(state == STATE_INITIAL) {//servers tls connection
			if(logConn.isDebugEnabled()) logConn.debug(name + " started. opening streams...");
			try {
				openStreams();
			}catch(IOException e) {
				logConn.error(name + " open streams exception:", e);
			}
		}else {
			if(logConn.isDebugEnabled()) logConn.debug(name + " started. streams are already open.");
		}
		if(state != STATE_OPEN) {
			logConn.error(name + " wrong state to start connection thread: " + getStateName() + " instead OPEN");
			closeConnection();
			return;
		}
		SipMessage message = null;
		Thread.currentThread().setName(name);
		boolean isPrevCRLF = false;
		// Reads continue until a parse or I/O failure ends the loop or closeStreams sets CLOSED.
		while(state == STATE_OPEN) {
			try {
				message = SipMessage.parse(inStream, false);
				// Any received traffic, keep-alives included, pushes back the idle expiry.
				TlsTransport.resetExpiredTime(this);
				if(message == null) {
					// The switch read here is the TLS transport's CRLF keep-alive setting.
					if(!TlsTransport.getCRLFKeepAlive()) {
						logKeepAlive.warn(name + " incoming CRLF ignored");
						continue;
					}
					if(openAsServer) {
						// Two CRLFs in a row make a PING and are answered with PONG. A single CRLF
						// only sets the flag, and a real message between the two clears it.
						if(isPrevCRLF) {
							try {
								if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming PING, send PONG ");
								write(PONG);
								isPrevCRLF = false;
							}catch(Throwable e) {
								logKeepAlive.error(name + " error sending PONG ", e);
								break;
							}
						} else {
							if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming HALF PING");
							isPrevCRLF = true;
						}
					}else {
						if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming PONG");
						// On the dialing side a CRLF counts as the PONG and restarts the ping and
						// wait timers.
						startCRLFKeepAlive(TlsTransport.getCRLFKeepAliveSendPingMs(), TlsTransport.getCRLFKeepAliveWaitPongMs());
						isPrevCRLF = false;
					}
					continue;
				}
				isPrevCRLF = false;
				
				message.lock();
				
				// The Via of a request is checked against the transport it actually arrived on
				// before the request is dispatched.
				if(message.isRequest()) TransportManager.checkViaReceived((SipRequest) message, transportInfo);				
			}catch(SipException e) {
				logRecv.error(name + " parsing error: ", e);
				break;
			}catch(IOException e) {
				// A close made by closeStreams or an EOF between messages is expected and logged
				// at debug; other I/O failures are logged as errors.
				if(state == STATE_CLOSED || "EOF (before new message)".equals(e.getMessage())) {
					if(logRecv.isDebugEnabled()) logRecv.debug(name + " input stream is closed", e);
				}else {
					logRecv.error(name + " receiver I/O exception", e);
				}
				break;
			}
			if(logRecv.isDebugEnabled()) logRecv.debug(printReceivedMessage(message.toString()));
			else if(logRecv.isInfoEnabled()) logRecv.info("Received " + transportInfo + " message:" + message.toShortString(true));
			TlsTransport.receiveMessagesNumber.incrementAndGet();
			// Handing the message to the pool lets this thread go straight back to reading.
			TransportManager.threadPoolIncomingMessage(message, transportInfo);
		}//while
		// Each break from the loop comes here, so the connection is closed and unlisted before the
		// callback is told.
		closeConnection();
		if(connectionClosedCallback != null) {
			connectionClosedCallback.connectionClosed(transportInfo);
		}
	}
}
