/*
 * Sends one STUN bind request from a local address and port to a STUN server, and prints any
 * response or timeout through an anonymous callback. The main thread then sleeps so the process
 * stays up while the reply can arrive.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Test {
	
	static ExecutorService executorService = Executors.newFixedThreadPool(10);
	
	public static void main(String[] args) throws Throwable {
		
		STUNClientCallback callback = new STUNClientCallback() {
			
			public void response(STUNMessage message, Object userData) {
				System.out.println("response " + message.toString());
			}
			
			public void responseTimeout(Object userData) {
				System.out.println("response timeout");
			}
		};
		
		
		// The local and server addresses come from the system properties stun.local and
		// stun.server, with fixed fallbacks; getByName throws if a value cannot be resolved, and
		// main lets that propagate.
		String local = System.getProperty("stun.local", "172.30.241.85");
		InetAddress localHost = InetAddress.getByName(local);
		int localPort = 10000;
		
		InetAddress stunHost = InetAddress.getByName(System.getProperty("stun.server", "203.0.113.4"));
		int stunPort = 3478;
		
		System.out.println("start sending");
		
		new STUNClient(localHost, localPort, stunHost, stunPort, callback, 10000, null).sendBindRequest(true);
		
		// Waits 100000 ms, that is 100 seconds, before main returns, leaving time for the response
		// or the timeout callback.
		Thread.sleep(100000);
	}
	
	
	/**
	 * Passes the work to the shared ten-thread pool so the caller returns at once; the parameters
	 * are final so the anonymous Runnable can capture them.
	 */
	void terminated(final int sessionIndex, final int statusCode) {
		executorService.execute(new Runnable() {
			public void run() {
				doTerminated(sessionIndex, statusCode);
			}
		});
	}
	
	void doTerminated(int sessionIndex, int statusCode) {
		
	}

}
