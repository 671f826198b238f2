/*
 * Runs one non-blocking SIP-over-TCP connection driven by the shared selector thread. An outgoing
 * connection binds to its listen point's address and either connects at once or waits for
 * finishConnect; an incoming one wraps an accepted channel. Sends go through write, which either
 * writes on the caller's thread or queues the bytes and asks for OP_WRITE; channelWrite then
 * drains outBuf and outQueue until the socket would block. Reads fill inBuf and hand it to the
 * ChunkParser, which calls back parsedMessage or parsedKeepAlive. I/O and parse errors report a
 * transport error and end in closeStreams.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ChunkParser;
import com.oblezo.sip.stack.message.ChunkParserListener;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;

public class NioTcpConnection extends NioConnection implements ChunkParserListener {

	/**
	 * References to TcpTransport's loggers, so connection, send, receive and keep-alive output can
	 * be tuned separately.
	 */
	private static Logger logConn = TcpTransport.logConn;
	private static Logger logSend = TcpTransport.logSend;
	private static Logger logRecv = TcpTransport
			.logRecv;
	private static Logger logKeepAlive = TcpTransport.logKeepAlive;

	/** for reading - parser dispatch a message */
	public void parsedMessage(SipMessage message) {
		// A complete message cancels a pending half ping, so a later lone CRLF has to start a new
		// pair.
		prevCRLF = false;
		message.lock();
		try {
			// Only requests are checked against transportInfo; on failure the error is reported
			// and the connection closed, but the message is still logged and passed on below.
			if (message.isRequest()) {
				TransportManager.checkViaReceived((SipRequest) message,
						transportInfo);
			}
		} catch (SipException e) {
			logRecv.error(name + " check via error: ", e);
			TransportManager.transportError(transportInfo, new RuntimeException(
					"check via error"));
			closeStreams();
		}

		// Debug level logs the whole message, info level only its short form.
		if (logRecv.isDebugEnabled()) {
			logRecv.debug(printReceivedMessage(message.toString()));
		} else {
			if (logRecv.isInfoEnabled()) {
				logRecv.info(name + " received " + transportInfo + " message:"
						+ message.toShortString(true));
			}
		}

		TcpTransport.receiveMessagesNumber.incrementAndGet();
		TransportManager.core.incomingMessage(message, transportInfo);
	}

	/**
	 * On a server-side connection two successive calls count as one PING: the first only sets
	 * prevCRLF, the second sends PONG. On a client-side connection each call counts as a PONG and
	 * restarts the keep-alive timer with the configured ping interval and pong wait.
	 */
	public void parsedKeepAlive() {
		if (!TcpTransport.CRLFKeepAlive) {
			logKeepAlive.warn(name + " incoming CRLF ignored");
		} else {
			if (this.openAsServer) {
				if (prevCRLF) {
					try {
						if (logKeepAlive.isDebugEnabled()) {
							logKeepAlive.debug(name + " incoming PING, send PONG");
						}
						write(PONG);
					} catch (Throwable e) {
						logKeepAlive.error(name + " sending PONG error", e);
						closeStreams();
					}
					// Cleared after replying, so the next PONG needs two more CRLFs.
					prevCRLF = false;
				} else {
					if (logKeepAlive.isDebugEnabled()) {
						logKeepAlive.debug(name + " incoming half PING");
					}
					prevCRLF = true;
				}
			} else {
				if (logKeepAlive.isDebugEnabled()) {
					logKeepAlive.debug(name + " incoming PONG");
				}
				if (TcpTransport.CRLFKeepAlive) {
					startCRLFKeepAlive(TcpTransport.CRLFKeepAliveSendPingMs,
							TcpTransport.getCRLFKeepAliveWaitPongMs());
					prevCRLF = false;
				}
			}
		}
	}

	/**
	 * Registers read interest only with the shared selector thread.
	 */
	void startRead() {
		NioTcpTransport.selectorThread.register(this, SelectionKey.OP_READ);
	}

	/**
	 * Used for a connect still pending after the constructor; finishConnect completes it.
	 */
	void startConnect() throws ClosedChannelException {
		NioTcpTransport.selectorThread.register(this,
				SelectionKey.OP_CONNECT);
	}

	/**
	 * Used when the connect finished inside the constructor; records the local address and port
	 * the OS actually assigned.
	 */
	void startWrite() {
		state = OPEN;

		localHost = channel.socket().getLocalAddress();
		localPort = channel.socket().getLocalPort();

		NioTcpTransport.selectorThread.setInterestOps(this,
				SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	/** common initialisation for client and server connections */
	private NioTcpConnection(boolean server, TransportInfo ti) {
		// Each connection gets the next value from the shared id counter.
		super(false, server, TcpTransport.idGenerator.incrementAndGet());

		TcpTransport.resetExpiredTime(this);
		transportInfo = ti;
		remoteHost = ti.getCurrentAddress().getAddress();
		remotePort = ti.getCurrentAddress().getPort();
		// The parser is built with the same bufferSize as this read buffer.
		inBuf = ByteBuffer.allocateDirect(bufferSize);
		// An empty buffer, so remaining() == 0 means no partly sent message is pending.
		outBuf = ByteBuffer.wrap(new byte[0]);

		// Bounded queue: once maxOutMessagesPerCon messages are waiting, write blocks in put until
		// channelWrite frees a slot.
		outQueue = new ArrayBlockingQueue<byte[]>(
				maxOutMessagesPerCon);
		parser = new ChunkParser(this, bufferSize, maxSipHeaderLength);

		state = OPEN;
	}

	/** for client connection */
	NioTcpConnection(TransportInfo ti)
			throws IOException {
		this(false, ti);
		this.channel = SocketChannel.open();
		channel.configureBlocking(false);
		logConn.debug(name + " created outgoing " + ti);

		// Binding with port 0 lets the OS pick an ephemeral port; localPort stays 0 until
		// finishConnect or startWrite reads the real one.
		ListenPoint lp = ti.getCurrentAddressListenPoint();
		localHost = lp.getAddress();
		localPort = 0;
		channel.socket().bind(
				new InetSocketAddress(
						localHost, 0));
		// A non-blocking connect normally returns false, leaving the state OPENING so the caller
		// uses startConnect.
		if (!channel.connect(new InetSocketAddress(remoteHost, remotePort))) {
			state = OPENING;
		} else {
			logConn.debug(name + " connected (without blocking)");

			state = OPEN;

			// An immediate connect goes straight to read and write interest and starts the
			// keep-alive.
			NioTcpTransport.selectorThread.setInterestOps(this,
					SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			if (TcpTransport.getCRLFKeepAlive()) {
				startCRLFKeepAlive(
						TcpTransport.getCRLFKeepAliveSendPingMs(),
						TcpTransport.getCRLFKeepAliveWaitPongMs());
			}
		}
	}

	/** for server connection */
	NioTcpConnection(SocketChannel channel, NioListenPoint lp)
			throws IOException {
		// TransportInfo is built from the peer address of the accepted socket plus the listen
		// point.
		this(true, new TransportInfo(channel.socket()
				.getInetAddress(), channel.socket().getPort(), lp));
		this.channel = channel;
		localHost = channel.socket().getLocalAddress();
		localPort = channel.socket().getLocalPort();
		state = OPEN;

		logConn.debug(name + " created incoming");
	}

	void finishConnect() {
		// The connection may have been closed while the connect was pending.
		if (state == CLOSED) {
			return;
		}

		TcpTransport.resetExpiredTime(this);
		try {
			// A false result, meaning still pending, is treated as a failure here.
			if (!channel.finishConnect()) {
				throw new IOException(name + " finish connect");
			}
		} catch (IOException e) {
			logConn.error(name + " connect error " + e.getMessage());
			TransportManager
					.transportError(transportInfo, new RuntimeException(
							"cannot finish connect"));
			closeStreams();
			return;
		}

		state = OPEN;
		localPort = channel.socket().getLocalPort();

		logConn.debug(name + " connected");

		if (TcpTransport.CRLFKeepAlive) {
			startCRLFKeepAlive(TcpTransport.CRLFKeepAliveSendPingMs,
					TcpTransport.CRLFKeepAliveWaitPongMs);
		}
		// Write interest is included so that messages queued during the connect are flushed.
		NioTcpTransport.selectorThread.register(this,
				SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	void write(byte[] rawMessage) throws IOException, InterruptedException {

		// Messages are dropped silently once the state has reached CLOSING1 or beyond.
		if (state >= CLOSING1) {
			logConn.debug(name + " write - ignored: closing/closed");
			return;
		}

		// The cheap unsynchronized check is repeated under writeSync. outBuf must also be empty,
		// or the new message would overtake the remainder of a partly sent one.
		if (outQueue.isEmpty() && this.isOpen()) {
			synchronized (writeSync) {
				if (outQueue.isEmpty() && outBuf.remaining() == 0) {
					logConn.debug(name + " write direct");
					outQueue.put(rawMessage);
					channelWrite();
					return;
				}
			}
		}

		boolean full = false;
		long time = 0;
		if (outQueue.remainingCapacity() == 0) {
			full = true;
			time = System.currentTimeMillis();
			logConn.debug(name + " write queue is full");
		} else {
			logConn.debug(name + " write queue free="
					+ outQueue.remainingCapacity());
		}

		// Blocks while the queue is full; the wait is logged as the delay.
		outQueue.put(rawMessage);
		if (full) {
			logConn.debug(name + " write queue delay="
					+ (System.currentTimeMillis() - time));
		}

		// With no key yet, the bytes stay queued until registration with OP_WRITE, as in
		// finishConnect or startWrite.
		if (this.key != null) {
			if ((this.key.interestOps() & SelectionKey.OP_WRITE) == 0) {
				NioTcpTransport.selectorThread.addInterestOps(this,
						SelectionKey.OP_WRITE);
			}
		}
	}

	void channelWrite() {
		TcpTransport.resetExpiredTime(this);
		int nWrote;
		byte[] msg;
		// Continues while any byte is pending, taking the next queued array whenever outBuf is
		// used up.
		while ((outBuf.remaining() > 0) || !outQueue.isEmpty()) {
			if (outBuf.remaining() == 0) {
				msg = outQueue.poll();
				outBuf = ByteBuffer.wrap(msg);
				// Payloads of 4 bytes or fewer are not logged.
				if (msg.length > 4) {
					if (logSend.isDebugEnabled()) {
						logSend.debug(printSendMessage(new String(msg)));
					} else {
						if (logSend.isInfoEnabled()) {
							logSend.info(name + " send " + msg.length
									+ " bytes");
						}
					}
				}
			} else {
				logConn.debug(name + " send previous remain");
			}
			try {
				nWrote = channel.write(outBuf);
			} catch (ClosedChannelException e) {
				logConn.warn(name + " write socket: closed");
				TransportManager.transportError(transportInfo,
						new RuntimeException("wrote: channel closed"));
				closeStreams();
				return;
			} catch (IOException e) {
				logConn.error(name + " write socket error", e);
				TransportManager.transportError(transportInfo,
						new RuntimeException("write error"));
				closeStreams();
				return;
			}

			// A partial write means the socket buffer is full. The rest stays in outBuf, OP_WRITE
			// is requested and the loop stops; the next call resumes with the remainder.
			if (outBuf.remaining() > 0) {
				logConn.debug(name + " write socket: " + nWrote + " remain: "
						+ outBuf.remaining());
				NioTcpTransport.selectorThread.addInterestOps(this,
						SelectionKey.OP_WRITE);
				break;
			} else {
				logConn.debug(name + " write socket: " + nWrote + " complete");
			}
		}
	}

	void channelRead() {
		TcpTransport.resetExpiredTime(this);
		int numRead;
		try {
			numRead = channel.read(inBuf);
		} catch (IOException e) {
			logConn.debug(name + " read exception", e);
			closeStreams();
			return;
		}

		// End of stream closes quietly, without a transport error.
		if (numRead == -1) {
			// The remote formally closed the connection
			logConn.debug(name + " read: EOF");

			closeStreams();
			return;
		}

		try {
			if (numRead > 0) {
				logConn.debug(name + " read: " + numRead);
				parser.parse(inBuf);
			} else {
				logConn.warn(name + " read: 0");
			}
		} catch (SipException e) {
			logConn.error(name + " SIP parser error", e);
			TransportManager.transportError(transportInfo,
					new RuntimeException("receive error"));
			closeStreams();
		}

		NioTcpTransport.selectorThread.addInterestOps(this,
				SelectionKey.OP_READ);
	}

	void closeStreams() {
		// Synchronized and done only once: later calls return as the state is already past
		// CLOSING1. Errors from closing the channel are ignored. The connection stays in
		// connectionTable.
		synchronized (this) {
			if (state >= CLOSING1) {
				return;
			}
			stopCRLFKeepAlive();
			state = CLOSED;

			if (this.key != null) {
				this.key.cancel();
				this.key = null;
			}
			if (this.channel != null) {
				try {
					this.channel.close();
					this.channel = null;
				} catch (IOException ioex) {
				}
			}
		}
	}

	/**
	 * Removing the entry lets the next send with create flag build a fresh connection.
	 */
	void closeConnection() {
		closeStreams();
		TcpTransport.connectionTable.remove(this);
	}

}
