package com.oblezo.stun.message;

import java.nio.ByteBuffer;

/**
 * PRIORITY (0x0024, RFC 5245 19.1): 32 bit priority of the candidate.
 */
public class IcePriorityAttr extends STUNAttribute
{
    static final int TYPE = 0x0024;

    public IcePriorityAttr(int priority)
    {
        super(TYPE, ByteBuffer.allocate(4).putInt(priority).array());
    }

    public int getPriority()
    {
        // Big-endian. The value has 4 bytes, from the constructor or from the length check in the
        // parser.
        return ByteBuffer.wrap(value).getInt();
    }

    @Override
    public String toString()
    {
        return "PRIORITY " + getPriority();
    }
}
