/*
 * A small STUN responder thread that reads datagrams from a caller-supplied socket and answers
 * each binding request (type 1) with a binding response (type 257). The response reports the
 * sender's IP and port back to it, as an XOR-mapped or plain mapped address attribute, plus a
 * software attribute. The socket is the only shared state, and closing it from outside is what
 * stops the thread.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISTUNServer extends Thread
{
    final static Logger log = LoggerFactory.getLogger("ISTUNServer");
    byte data[] = new byte[1024];
    /**
     * One packet object serves both receive and send, so its buffer and length must be reset
     * before every receive.
     */
    DatagramPacket dp = new DatagramPacket(data, data.length);
    DatagramSocket socket;
    boolean running;

    //simple and light STUN server answering BINDING requests

    public ISTUNServer(DatagramSocket socket)
    {
        this.socket = socket;
        running = true;
        // The thread starts inside the constructor, so the socket is being read as soon as the
        // object exists.
        start();
    }

    @Override
    public void run()
    {
        while(running)
        {
            try
            {
                // Sending replaces the packet's buffer with the response bytes and a shorter
                // length, so without this reset the next receive would write into the response
                // array and truncate at its length.
                dp.setData(data,0,data.length);
                socket.receive(dp);
                STUNMessage request = STUNMessage.parse( dp.getData(), 0, dp.getLength() );
                if(request == null) { log.error("stun parse request return null"); continue; }
                if(request.getType() == 1)
                {
                    // The sender's address is captured before the packet is reused for the reply,
                    // because the reply overwrites the packet's address.
                    InetSocketAddress addr = new InetSocketAddress(dp.getAddress(), dp.getPort());

                    STUNMessage response = new STUNMessage( 257, request.getTransactionID() );

                    // Which address attribute is used depends on the response's isMagicCookie()
                    // flag.
                    if(response.isMagicCookie())
                    {
                        XorMappedAddressAttr xma = new XorMappedAddressAttr(addr);
                        response.addAttribute(xma);
                    }
                    else
                    {
                        AddressAttr ma = new AddressAttr(1, addr);
                        response.addAttribute(ma);
                    }

                    response.addAttribute(new SoftwareAttr("ObleZo jSTUN 0.95"));

                    ByteBuffer bb = response.create();
                    dp.setData( bb.array(), 0, bb.limit() );
                    dp.setSocketAddress(addr);
                    socket.send(dp);
                }
            }
            catch(Throwable t)
            {
                // A closed socket makes receive or send throw, which ends the loop; any other
                // error is logged and the next datagram is read.
                if(socket.isClosed()) { running = false; break; }
                log.error("error", t);
            }
        }
    }
}
