package com.oblezo.stun.message;

import java.nio.ByteBuffer;

/**
 * One STUN attribute: type, length and value padded to 4 bytes (RFC 5389, 15).
 * Attributes with a type this package does not know keep their raw value.
 */
public class STUNAttribute
{
    int    type;
    byte[] value;

    STUNAttribute(int type, byte[] value)
    {
        this.type = type;
        this.value = value;
    }

    //value bytes without padding; tid is the 16 bytes transaction id of the message
    byte[] encodeValue(byte[] tid)
    {
        return value;
    }

    void encode(ByteBuffer bb, byte[] tid)
    {
        byte[] v = encodeValue(tid);
        bb.putShort((short)type);
        // The length field holds the unpadded length; the padding bytes follow the value.
        bb.putShort((short)v.length);
        bb.put(v);
        for(int i = v.length; (i & 3) != 0; i++) bb.put((byte)0);
    }

    int encodedLength(byte[] tid)
    {
        // Example: a 5-byte value takes 4 + 8 = 12 bytes.
        return 4 + ((encodeValue(tid).length + 3) & ~3);
    }

    @Override
    public String toString()
    {
        return "ATTR 0x" + Integer.toHexString(type) + " len=" + value.length;
    }
}
