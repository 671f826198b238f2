package com.oblezo.stun.message;

import java.net.InetSocketAddress;

/**
 * XOR-MAPPED-ADDRESS (0x0020, RFC 5389 15.2): the port is XOR-ed with the upper
 * half of the magic cookie, the address with the magic cookie (IPv4) or with the
 * magic cookie and the transaction id (IPv6).
 */
public class XorMappedAddressAttr extends AddressAttr
{
    static final int TYPE = 0x0020;

    public XorMappedAddressAttr(InetSocketAddress address)
    {
        super(TYPE, address);
    }

    @Override
    byte[] encodeValue(byte[] tid)
    {
        // tid must hold at least 4 bytes for IPv4 and 16 for IPv6, or this loop throws.
        byte[] ip = address.getAddress().getAddress();
        for(int i = 0; i < ip.length; i++) ip[i] ^= tid[i];
        // With RFC 5389's cookie 0x2112A442, port 5060 is sent as 5060 ^ 0x2112 = 13014.
        return toBytes(address.getPort() ^ (STUNMessage.MAGIC_COOKIE >>> 16), ip);
    }

    static XorMappedAddressAttr parse(byte[] v, byte[] tid)
        throws STUNParserException
    {
        return new XorMappedAddressAttr(fromBytes(v, STUNMessage.MAGIC_COOKIE >>> 16, tid));
    }

    @Override
    String name()
    {
        return "XOR-MAPPED-ADDRESS";
    }
}
