/*
 * Carries SIP messages over one blocking TCP socket that was either dialed out or accepted from a
 * listen point. A dialed connection starts INITIAL and becomes OPEN only after
 * openSocketAndStreams connects and calls openStreams. An accepted connection opens its streams in
 * the constructor. Once OPEN, run is given its own thread: it parses incoming messages, answers or
 * notes CRLF keep-alives and hands each message to the transport manager's pool, while writers
 * take turns by locking the output stream. Leaving the read loop closes the connection, removes it
 * from the shared connection table and fires the closed callback.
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
import java.net.Socket;

import org.slf4j.Logger;

public class OioTcpConnection extends Connection implements Runnable {
	
	private static final Logger logSend = TcpTransport.logSend;
	private static final Logger logRecv = TcpTransport.logRecv;
	private static final Logger logConn = TcpTransport.logConn;
	private static final Logger logKeepAlive = TcpTransport.logKeepAlive;
	
	
	private InputStream  inStream;
	private OutputStream outStream;
	private Socket socket; 

	// client  
	OioTcpConnection(TransportInfo transportInfo) {
		// Dialing side: no socket exists yet, and the INITIAL state tells sendMessage that
		// openSocketAndStreams still has to run. The id comes from the counter that accepted
		// connections also use.
		super(false, false, TcpTransport.idGenerator.incrementAndGet());
		TcpTransport.resetExpiredTime(this);
		this.transportInfo = transportInfo;
		this.state = STATE_INITIAL;
	}
	//accepted (server) 
	OioTcpConnection(Socket socket, OioTcpListenPoint tlp) throws IOException {
		super(false, true, TcpTransport.idGenerator.incrementAndGet());
		TcpTransport.resetExpiredTime(this);
		this.socket = socket;
		// The key is built from the peer's address and port plus the accepting listen point, and
		// the wait thread files the connection in the table under it.
		this.transportInfo = new TransportInfo(socket.getInetAddress(), socket.getPort(), tlp);
		this.remoteHost = socket.getInetAddress();
		this.remotePort = socket.getPort();
		this.localHost = socket.getLocalAddress();
		this.localPort = socket.getLocalPort(); 
		openStreams();
	}

	/**
	 * Expected to run once while the state is INITIAL; sendMessage calls it while holding this
	 * connection's monitor. The local port stays 0 until connect, and the port the system picked
	 * is recorded afterwards.
	 */
	void openSocketAndStreams() throws IOException {
		TransportHostPort remoteAddress = transportInfo.getCurrentAddress(); 
		ListenPoint listenPoint = transportInfo.getCurrentAddressListenPoint();
		this.remoteHost = remoteAddress.getAddress();
		this.remotePort = remoteAddress.getPort();
		this.localHost = listenPoint.getAddress();
		this.localPort = 0;
		if(logConn.isDebugEnabled()) logConn.debug(" Connecting... " + toString());
		socket = new Socket();
		// Binding to port 0 on the listen point's address makes the outgoing connection leave from
		// that interface on an ephemeral port.
		socket.bind(new InetSocketAddress(localHost, 0));
		// Waits at most TcpTransport.connectionTimeout ms; an IOException reaches sendMessage,
		// which then closes and unlists this connection.
		socket.connect(new InetSocketAddress(remoteHost, remotePort), TcpTransport.connectionTimeout);
		if(logConn.isDebugEnabled()) logConn.debug(name + " Connected");
		this.localPort = socket.getLocalPort(); 
		openStreams();
	}
	private void openStreams() throws IOException {
		// This read timeout applies to the reads that run makes through inStream.
		socket.setSoTimeout(TcpTransport.getSoTimeout());
		outStream = socket.getOutputStream();
		inStream  = new BufferedInputStream(new InputStreamWrapper(socket.getInputStream()));
		// OPEN is set only after both streams exist, so a reader or sender that sees OPEN finds
		// streams to use.
		state = STATE_OPEN;
		// Only the dialing side sends PINGs; the accepting side answers them in run.
		if(!openAsServer && TcpTransport.getCRLFKeepAlive()) {
			startCRLFKeepAlive(TcpTransport.getCRLFKeepAliveSendPingMs(), TcpTransport.getCRLFKeepAliveWaitPongMs());
		} 
	}

	
	@Override
	void closeStreams() {
		// The guard makes a repeated close a no-op. The state is set first, so the reader thread
		// that fails on the closed stream sees CLOSED and logs at debug, not error.
		if(state != STATE_CLOSED) { 
			state = STATE_CLOSED;
			stopCRLFKeepAlive();
			try {inStream.close();inStream = null;} catch(Throwable e){}
			try {outStream.close();outStream = null;} catch(Throwable e){}
			try {socket.close();socket=null;} catch(Throwable e){}
			socket=null;
		}
	}
	
	@Override
	void closeConnection() {
		closeStreams();
		// Once unlisted, a later sendMessage for the same key dials a new connection instead of
		// finding this one.
		TcpTransport.connectionTable.remove(this);  
	}
	
	
	
	@Override
	void write(byte[] rawMessage) throws SipException, IOException {
		// The lock keeps PONG and keep-alive bytes from interleaving with a message being written
		// by another thread.
		synchronized(outStream) { 
			outStream.write(rawMessage, 0, rawMessage.length); 
			outStream.flush();
		}
	}

	void write(SipMessage message) throws SipException, IOException {
		synchronized(outStream) {
			// The NAT contact change is made inside the lock, just before serialization, and is
			// given the live socket.
			if(TransportManager.natTraversalContact) TransportManager.doNatTraversalContact(socket, message);
			message.writeTo(outStream);
			outStream.flush();
		}
		// Logging and the send counter come after the lock, so a write that throws is neither
		// logged nor counted.
		if(logSend.isDebugEnabled()) logSend.debug(printSendMessage(message.toString()));
		else if(logSend.isInfoEnabled()) logSend.info("Send: " + remoteHost.getHostAddress() 
			+ ":" + remotePort
			+ message.toShortString(true));
		TcpTransport.sendMessagesNumber.incrementAndGet();
	}
	
	
	
	@Override
	public void run() {
		if(logConn.isTraceEnabled()) logConn.trace(name + " start connection thread...");
		// A dialed connection whose thread starts before openSocketAndStreams has finished would
		// leave here at once.
		if(state != STATE_OPEN) {
			logConn.error(name + " wrong state to start connection thread: " + getStateName() + " instead OPEN");
			return;
		}
		SipMessage message = null;
		Thread.currentThread().setName(name);
		boolean isPrevCRLF = false;
		while(state == STATE_OPEN) {
			try {
				// A null result stands for received CRLF bytes rather than a SIP message.
				message = SipMessage.parse(inStream, TcpTransport.getCRLFKeepAlive());
				// Any received traffic, keep-alives included, pushes back the idle expiry.
				TcpTransport.resetExpiredTime(this);
				if(message == null) {
					if(!TcpTransport.getCRLFKeepAlive()) {
						logKeepAlive.warn(name + " incoming CRLF ignored");
						continue;
					}
					// The accepting side counts CRLFs. For example, a first null sets isPrevCRLF
					// and a second null sends PONG and clears it. A real message in between clears
					// the flag, and the count starts over.
					if(openAsServer) {
						if(isPrevCRLF) {
							try {
								if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming PING, send PONG ");
								write(PONG);
								isPrevCRLF = false;
							}catch(Throwable e) {
								logKeepAlive.error(name + " send PONG exception ", e);
								break;
							}
						} else {
							if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming half PING");
							isPrevCRLF = true;
						}
					}else {
						if(logKeepAlive.isDebugEnabled()) logKeepAlive.debug(name + " incoming PONG");
						// On the dialing side a CRLF counts as the PONG, and the ping and wait
						// timers start again with the configured intervals.
						startCRLFKeepAlive(TcpTransport.getCRLFKeepAliveSendPingMs(), TcpTransport.getCRLFKeepAliveWaitPongMs());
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
				// A close made by closeStreams or an EOF between messages is an expected end and
				// is logged at debug. Any other I/O failure is an error. Both end the loop.
				if(state == STATE_CLOSED || "EOF (before new message)".equals(e.getMessage())) {
					if(logRecv.isDebugEnabled()) logRecv.debug(name + " input stream is closed", e);
				}else {
					logRecv.error(name + " receiver I/O exception", e);
				}
				break;
			}catch(Throwable e) {
				logRecv.error(name + " receiver exception", e);
				break;
			}
			if(logRecv.isDebugEnabled()) logRecv.debug(printReceivedMessage(message.toString()));
			else if(logRecv.isInfoEnabled()) logRecv.info("Received " + transportInfo + " message:" + message.toShortString(true));
			TcpTransport.receiveMessagesNumber.incrementAndGet();
			// Handing the message to the pool lets this thread go straight back to reading.
			TransportManager.threadPoolIncomingMessage(message, transportInfo);
		}//while
		// Every break from the loop comes here, so the connection is closed and unlisted before
		// the callback is told.
		closeConnection();
		if(connectionClosedCallback != null) {
			connectionClosedCallback.connectionClosed(transportInfo);
		}
	}

	
	
	
	
}
