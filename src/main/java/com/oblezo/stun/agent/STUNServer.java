/*
 * Runs four UDP endpoints, one thread each, on two IPs times ports 3478 and 3479. Each thread
 * receives datagrams, echoes empty ones and answers type-1 messages with a type-257 message. That
 * reply carries the requester's observed address, the sender's bound address and a change address.
 * A change-request attribute makes one of three peer servers send the reply, so it leaves from a
 * different IP, port or both. Peers are plain fields read from the receiving thread, so they must
 * all be set before start.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.ChangeRequestAttr;
import com.oblezo.stun.message.STUNMessage;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STUNServer extends Thread
{
	private static final Logger log = LoggerFactory.getLogger("STUN");


	private OutputStreamWriter osw = new OutputStreamWriter(System.err);
	
	
	/* The address on which the UDP receiving socket should bind and the
	 * change address reported in binding responses.
	 */
	private InetSocketAddress isa, csa;
	
	
	/* The UDP datagram channel for sending and receiving packets.
	 */
	private DatagramChannel dc;
	
	
	/* The other STUN servers so that the server can route the
	 * messages between them.
	 */
	private STUNServer changeIpPortServer;
	private STUNServer changeIpServer;
	private STUNServer changePortServer;

	
	/**
	 * main method for the STUN server.
	 * @param arg the first and second IP address to bind to
	 * @throws Exception
	 */
	public static void main(String[] arg) throws Exception {
		String firstIP  = null;
		String secondIP = null;
		
		// Two command-line arguments take precedence; otherwise both IPs come from the stun
		// resource bundle, where a missing bundle or key makes getBundle or getString throw into
		// the catch below, which exits with status 1.
		if ( arg != null &&  arg.length >= 2 ) {
			firstIP  = arg[0];
			secondIP = arg[1];
		} 
		else {
			try {
				ResourceBundle   rb = ResourceBundle.getBundle("stun");
				firstIP  = rb.getString("first.stun.ip");
				secondIP = rb.getString("second.stun.ip");
				if ( firstIP  == null || secondIP == null )
					throw new Exception();
			}
			catch ( Exception e ) {
				log.error("Usage: STUNServer firstIP secondIP");
				System.exit(1);
			}
		}
		
		log.info("Starting STUN server on the following IPs:");
		log.info("1. " + firstIP);
		log.info("2. " + secondIP);
		
		// Each server's change address is the endpoint differing in both IP and port, e.g. isa1
		// (firstIP:3478) reports isa4 (secondIP:3479).
		InetSocketAddress isa1 = new InetSocketAddress(firstIP,  3478); 
		InetSocketAddress isa2 = new InetSocketAddress(firstIP,  3479);
		InetSocketAddress isa3 = new InetSocketAddress(secondIP, 3478);
		InetSocketAddress isa4 = new InetSocketAddress(secondIP, 3479);
		
		STUNServer t1 = new STUNServer(isa1, isa4);
		STUNServer t2 = new STUNServer(isa2, isa3);
		STUNServer t3 = new STUNServer(isa3, isa2);
		STUNServer t4 = new STUNServer(isa4, isa1);
		
		// For t1 the peers are t4 for both changes, t3 for IP only and t2 for port only; the other
		// rows follow the same pattern.
		t1.setChangeIpPort(t4);
		t1.setChangeIp(t3);
		t1.setChangePort(t2);
		t2.setChangeIpPort(t3);
		t2.setChangeIp(t4);
		t2.setChangePort(t1);
		t3.setChangeIpPort(t2);
		t3.setChangeIp(t1);
		t3.setChangePort(t4);
		t4.setChangeIpPort(t1);
		t4.setChangeIp(t2);
		t4.setChangePort(t3);
		
		t1.start();
		t2.start();
		t3.start();
		t4.start();
	}
	
	
	/**
	 * Creates a new STUN server endpoint which binds an UDP socket on the
	 * provided socket address and prepares to send and receive requests
	 * and responses.
	 * @param isa the address to bind the socket to.
	 * @param csa the change address reported in binding responses.
	 */
	public STUNServer(InetSocketAddress isa, InetSocketAddress csa) {
		// Binding happens here, and main builds all four servers before starting any, so one
		// failed bind throws IllegalStateException out of main before any thread runs.
		super("STUN_SERVER_" + isa.getHostName() + ":" + isa.getPort());
		
		log.info("Starting STUN server instance on " + isa.getHostName() + ":" + isa.getPort());
		
		this.isa = isa;
		this.csa = csa;
		
		try {
			/* Open the UDP datagram socket.
			 */
			this.dc = DatagramChannel.open();
			this.dc.socket().bind(isa);
		}
		catch ( IOException ioe ) {
			log.error("Failed binding to the requested IP.", ioe);
			throw new IllegalStateException("Failed binding to the requested IP.", ioe);
		}
	}
	
	
	/**
	 * Uses its own address as the change address until setChangeAddress replaces it.
	 */
	public STUNServer(InetSocketAddress isa) {
		this(isa, isa);
	}
	
	
	public void setChangeIpPort(STUNServer server) {
		this.changeIpPortServer = server;
	}
	
	
	public void setChangeIp(STUNServer server) {
		this.changeIpServer = server;
	}
	

	public void setChangePort(STUNServer server) {
		this.changePortServer = server;
	}
	
	
	public void setChangeAddress(InetSocketAddress csa) {
		this.csa = csa;
	}
	
	
	/**
	 * Receives packets in a loop and handles pings and binding requests.
	 */
	@Override
	public void run() {
		// One 1024-byte buffer is reused for every datagram; DatagramChannel.receive silently
		// drops the bytes of a larger datagram that do not fit.
		ByteBuffer bb = ByteBuffer.allocate(1024);
		while ( true )
			try {
				/* Empty the byte buffer receive data into.
				 */
				((Buffer) bb).clear();
				/* Wait for the next packet.
				 */
				InetSocketAddress sa = (InetSocketAddress)dc.receive(bb);
				((Buffer) bb).flip();
				
				// Ping STUN
				if (bb.remaining() == 0) {
					sendPingResponse(bb, sa);
					continue;
				}

				// Types other than 1 are parsed and then dropped; a parse failure or any other
				// exception is logged and the loop keeps receiving, so this thread never returns.
				STUNMessage stunMsg = STUNMessage.parse(bb);
				
				/* If this is a binding request process it.
				 */
				if ( stunMsg.getType() == 1 )
					processBindRequest(stunMsg, sa);
					
			} catch ( Exception e ) {
				log.error("Failed sending/receiving UDP packets.", e);
			}
	}
	
	
	/**
	 * Rewinds to position zero and sends the received content, zero bytes for a ping, back to sa;
	 * a send failure is only logged.
	 */
	private void sendPingResponse(ByteBuffer bb, InetSocketAddress sa) {
		((Buffer) bb).rewind();
		try {
			dc.send(bb, sa);
		}
		catch (IOException e) {
			log.error("Error sending ping response: ignoring...");
		}
	}
	
	
	/**
	 * Processes a binding request message.
	 * @param stunMsg the request message.
	 * @param sa the address the request came from.
	 * @throws Exception
	 */
	private void processBindRequest(STUNMessage stunMsg, InetSocketAddress sa)
	throws Exception {
		
		/* Start with the default the destination address is the
		 * source address (send response to the same IP).
		 */
		InetSocketAddress dstAddress = sa;
		
		/* Check if there is an explicit (alternate) destination
		 * address on the requesting host in the packet and change the
		 * destination address accordingly.
		 */
		AddressAttr response = (AddressAttr)stunMsg.getAttribute(2);
		// The alternate address is used only when its IP matches the requester's, so just the port
		// can be redirected: a request from host A port 5000 naming A:6000 is answered on 6000,
		// one naming another host on 5000.
		if ( response != null && sa.getAddress().equals(response.getSocketAddress().getAddress()) )
			dstAddress = response.getSocketAddress();
		
		/* Now check if it is necessary to send the message over one
		 * of the other available interfaces and if so forward the
		 * message to the appropriate server.
		 */
		ChangeRequestAttr cRequest = (ChangeRequestAttr)stunMsg.getAttribute(3);
		STUNServer sender = this;
		if ( cRequest != null ) {
			// With no attribute or neither flag set this server replies itself; a peer that was
			// never set leaves sender null, so the call below throws and run logs it.
			if ( cRequest.changeIP() && cRequest.changePort() )
				sender = this.changeIpPortServer;
			else if ( cRequest.changeIP() )
				sender = this.changeIpServer;
			else if ( cRequest.changePort() )
				sender = this.changePortServer;
		}
		
		log.info("<<<< BINDING REQUEST FROM: " + sa.toString());
		
		// The reply goes out on the chosen peer's channel but is sent from this thread, and it
		// carries this receiving server's change address.
		sender.sendBindingResponse(stunMsg, sa, this.isa, this.csa, dstAddress);
	}
	
	
	/**
	 * Reuses the request's transaction ID; the source attribute is built from this sender's own
	 * bound address, so it reports the socket that actually sends.
	 */
	void sendBindingResponse(STUNMessage stunMsg, InetSocketAddress mappedAddress, 
					InetSocketAddress srcAddress, InetSocketAddress changeAddress,
					InetSocketAddress responseAddress) throws Exception {
		
		STUNMessage response = new STUNMessage(257, stunMsg.getTransactionID());
		
		AddressAttr ma  = new AddressAttr(1, mappedAddress);
		AddressAttr soa = new AddressAttr(4, this.isa);
		AddressAttr ca  = new AddressAttr(5, changeAddress);
		
		response.addAttribute(ma);
		response.addAttribute(soa);
		response.addAttribute(ca);
		
		ByteBuffer packet = response.create();

		try {
			dc.send(packet, responseAddress);
			
			log.info(">>>> BINDING RESPONCE TO: " + responseAddress.toString());
		}
		catch ( Exception e ) {
			log.error("Error sending binding response: ", e);
		}
	}
}
