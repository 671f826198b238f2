package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Address attribute: MAPPED-ADDRESS (1) and the RFC 3489 RESPONSE-ADDRESS (2),
 * SOURCE-ADDRESS (4) and CHANGED-ADDRESS (5), all of the same layout:
 * 0, family (1 IPv4, 2 IPv6), port, address.
 */
public class AddressAttr extends STUNAttribute
{
    InetSocketAddress address;

    public AddressAttr(int type, InetSocketAddress address)
    {
        super(type, null);
        this.address = address;
    }

    public InetSocketAddress getSocketAddress()
    {
        return address;
    }

    @Override
    byte[] encodeValue(byte[] tid)
    {
        return toBytes(address.getPort(), address.getAddress().getAddress());
    }

    static byte[] toBytes(int port, byte[] ip)
    {
        ByteBuffer bb = ByteBuffer.allocate(4 + ip.length);
        bb.put((byte)0);
        // A 4-byte address is written as family 1; any other length is written as family 2.
        bb.put((byte)(ip.length == 4 ? 1 : 2));
        // Only the low 16 bits of the port are written.
        bb.putShort((short)port);
        bb.put(ip);
        return bb.array();
    }

    //address read from the value; port and address bytes are XOR-ed with the masks (0/null for plain)
    static InetSocketAddress fromBytes(byte[] v, int portMask, byte[] ipMask)
        throws STUNParserException
    {
        if(v.length < 4)
            throw new STUNParserException("address attribute too short: " + v.length);
        int family = v[1] & 0xff;
        int ipLength = family == 1 ? 4 : family == 2 ? 16 : -1;
        if(ipLength == -1)
            throw new STUNParserException("unknown address family: " + family);
        // The length must be exact: 8 bytes for IPv4, 20 for IPv6.
        if(v.length != 4 + ipLength)
            throw new STUNParserException("wrong address attribute length: " + v.length);
        // The port is big-endian: bytes 0x13 0xc4 give 5060 before the mask is applied.
        int port = (((v[2] & 0xff) << 8) | (v[3] & 0xff)) ^ portMask;
        byte[] ip = new byte[ipLength];
        for(int i = 0; i < ipLength; i++)
            ip[i] = (byte)(v[4 + i] ^ (ipMask == null ? 0 : ipMask[i]));
        try
        {
            return new InetSocketAddress(InetAddress.getByAddress(ip), port);
        }
        catch(UnknownHostException e)
        {
            throw new STUNParserException("wrong address: " + e.getMessage());
        }
    }

    String name()
    {
        switch(type)
        {
            case 1: return "MAPPED-ADDRESS";
            case 2: return "RESPONSE-ADDRESS";
            case 4: return "SOURCE-ADDRESS";
            case 5: return "CHANGED-ADDRESS";
            default: return "ADDRESS 0x" + Integer.toHexString(type);
        }
    }

    @Override
    public String toString()
    {
        return name() + " " + address.getAddress().getHostAddress() + ":" + address.getPort();
    }
}
