package com.oblezo.stun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.stun.message.ChangeRequestAttr;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.STUNParserException;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * The RFC 5389 wire format the agents read and write, checked with the sample
 * responses of RFC 5769 (2.2 IPv4, 2.3 IPv6) and broken messages.
 */
public class STUNMessageTest
{
    /**
     * Whitespace is ignored and every two hex digits make one byte. A trailing odd digit is
     * dropped.
     */
    static byte[] hex(String s)
    {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for(int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * The header is type 0x0101, length 0x003c = 60, the magic cookie, then 12 bytes of
     * transaction ID. The attributes add up to 16 + 12 + 24 + 8 = 60, so the message is 20 + 60 =
     * 80 bytes.
     */
    static final byte[] RESPONSE_IPV4 = hex(
        "0101 003c 2112a442 b7e7a701 bc34d686 fa87dfae" +
        "8022 000b 74657374 20766563 746f7220" +
        "0020 0008 0001 a147 e112a643" +
        "0008 0014 2b91f599 fd9e90c3 8c7489f9 2af9ba53 f06be7d7" +
        "8028 0004 c07d4c96");

    static final byte[] RESPONSE_IPV6 = hex(
        "0101 0048 2112a442 b7e7a701 bc34d686 fa87dfae" +
        "8022 000b 74657374 20766563 746f7220" +
        "0020 0014 0002 a147 0113a9fa a5d3f179 bc25f4b5 bed2b9d9" +
        "0008 0014 a382954e 4be67bf1 1784c97c 8292c275 bfe3ed41" +
        "8028 0004 c8fb0b4c");

    // the samples pad SOFTWARE with a space, the agents pad with zero (any value is allowed)
    static byte[] zeroPadding(byte[] sample)
    {
        byte[] b = sample.clone();
        // Index 35 is the one padding byte of SOFTWARE: 20 header bytes + 4 attribute header bytes
        // + 11 value bytes.
        b[35] = 0;
        return b;
    }

    @Test
    public void readsAndWritesRfc5769SampleResponses() throws Exception
    {
        for(byte[] sample : new byte[][] { RESPONSE_IPV4, RESPONSE_IPV6 })
        {
            STUNMessage msg = STUNMessage.parse(sample, 0, sample.length);
            assertEquals(257, msg.getType());
            assertTrue(msg.isMagicCookie());
            ByteBuffer bb = msg.create();
            // Every byte must match, MESSAGE-INTEGRITY and FINGERPRINT included, so create has to
            // write back each attribute as it was read.
            assertArrayEquals(zeroPadding(sample), Arrays.copyOf(bb.array(), bb.limit()));
        }
        assertEquals(new InetSocketAddress("192.0.2.1", 32853),
                     STUNMessage.parse(RESPONSE_IPV4, 0, RESPONSE_IPV4.length).getMappedAddress());
        assertEquals(new InetSocketAddress("2001:db8:1234:5678:11:2233:4455:6677", 32853),
                     STUNMessage.parse(RESPONSE_IPV6, 0, RESPONSE_IPV6.length).getMappedAddress());

        // built the other way: a response with XOR-MAPPED-ADDRESS gives the same bytes
        STUNMessage built = new STUNMessage(257, Arrays.copyOfRange(RESPONSE_IPV4, 4, 20));
        built.addAttribute(new SoftwareAttr("test vector"));
        built.addAttribute(new XorMappedAddressAttr(new InetSocketAddress("192.0.2.1", 32853)));
        ByteBuffer bb = built.create();
        // Compares bytes 20 to 47 only: SOFTWARE (16) + XOR-MAPPED-ADDRESS (12) = 28 bytes. The
        // header's length field differs, because there is no integrity or fingerprint attribute.
        assertArrayEquals(Arrays.copyOfRange(zeroPadding(RESPONSE_IPV4), 20, 48), Arrays.copyOfRange(bb.array(), 20, bb.limit()));
    }

    @Test
    public void readsChangeRequestFlags() throws Exception
    {
        // CHANGE-REQUEST is type 3 with 4 value bytes. A value of 4 sets only the change-IP flag.
        byte[] request = hex("0001 0008 2112a442 000102030405060708090a0b 0003 0004 00000004");
        ChangeRequestAttr cr = (ChangeRequestAttr)STUNMessage.parse(request, 0, request.length).getAttribute(3);
        assertTrue(cr.changeIP());
        assertFalse(cr.changePort());
    }

    @Test
    public void rejectsTruncatedAndBrokenMessages() throws Exception
    {
        // The third message claims a 16-byte attribute but only 4 bytes follow. The fourth holds
        // only family and port.
        byte[][] broken = {
            Arrays.copyOf(RESPONSE_IPV4, 19),                    // shorter than the header
            Arrays.copyOf(RESPONSE_IPV4, RESPONSE_IPV4.length - 4), // length field says more
            hex("0101 0008 2112a442 000102030405060708090a0b 0020 0010 0001a147"), // attribute past the end
            hex("0101 0008 2112a442 000102030405060708090a0b 0020 0004 0001a147"), // address without address bytes
        };
        for(byte[] b : broken)
        {
            try
            {
                STUNMessage.parse(b, 0, b.length);
                fail("parsed a broken message of " + b.length + " bytes");
            }
            catch(STUNParserException expected)
            {
            }
        }
        // not STUN at all (first bits of an RTP header)
        byte[] rtp = Arrays.copyOf(RESPONSE_IPV4, RESPONSE_IPV4.length);
        // With the first two bits not zero the bytes are not STUN. That gives null rather than a
        // parser exception.
        rtp[0] = (byte)0x80;
        assertNull(STUNMessage.parse(rtp, 0, rtp.length));
    }
}
