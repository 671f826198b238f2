/*
 * Runs the accept loop of one blocking TCP listen point on its own thread. Each accepted socket
 * becomes a server-side OioTcpConnection, is put in the shared connection table under its
 * TransportInfo and gets its own reader thread. pleaseStop sets the flag and closes the server
 * socket, which wakes accept with an exception so the loop sees the flag and ends.
 */
package com.oblezo.sip.stack.transport;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import org.slf4j.Logger;

public class OioTcpWaitConnectionThread extends Thread {
	
	private static final Logger logWaitConn  = TcpTransport.logWaitConn;
	private static final Logger logConn = TcpTransport.logConn;
	
	private boolean pleaseStop; 
	private OioTcpListenPoint oioTcpListenPoint;
	
	OioTcpWaitConnectionThread(OioTcpListenPoint oioTcpListenPoint) {
		super("OioTcpWaitConnectionThread, listen point=" 
			+ oioTcpListenPoint.localHost.getHostAddress()
			+ ":" + oioTcpListenPoint.localPort);
		this.oioTcpListenPoint = oioTcpListenPoint;
	}
	
	@Override
	public void run() {
		if(logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " started");
		while(!pleaseStop) {
			try {
				// A timeout from the soTimeout set in addListenPoint lands in the
				// InterruptedIOException branch. That branch and other I/O errors both loop again
				// unless stopping.
				Socket socket = oioTcpListenPoint.serverSocket.accept();
				OioTcpConnection tcpConnection = new OioTcpConnection(socket, oioTcpListenPoint);
				// put replaces any connection already filed under the same key.
				TcpTransport.connectionTable.put(tcpConnection.transportInfo, tcpConnection);
				new Thread(tcpConnection).start();
				if(logConn.isDebugEnabled()) logConn.debug("Incoming tcp connection: " + tcpConnection);
			} catch(InterruptedIOException e) {
				if(pleaseStop) break;
			} catch (IOException e) {				
				if(pleaseStop) break;
			}
		}
		if(logWaitConn.isDebugEnabled()) logWaitConn.debug(getName() + " stopped"); 		
	}	
	void pleaseStop() {
		// The flag is set before the close, so the exception this wakes in run finds it true.
		pleaseStop = true;
		try {
			oioTcpListenPoint.serverSocket.close();
		}catch(Throwable e) {
		}
	}
	
}
