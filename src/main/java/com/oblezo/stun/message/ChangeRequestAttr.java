package com.oblezo.stun.message;

/**
 * CHANGE-REQUEST (3, RFC 3489 11.2.4): flag 0x04 asks to answer from the other IP,
 * flag 0x02 from the other port.
 */
public class ChangeRequestAttr extends STUNAttribute
{
    static final int TYPE = 3;

    ChangeRequestAttr(byte[] value)
    {
        super(TYPE, value);
    }

    int flags()
    {
        // The flags are in the last of the 4 value bytes; a shorter value reads as no flags.
        return value.length < 4 ? 0 : value[3] & 0xff;
    }

    public boolean changeIP()
    {
        return (flags() & 0x04) != 0;
    }

    public boolean changePort()
    {
        return (flags() & 0x02) != 0;
    }

    @Override
    public String toString()
    {
        return "CHANGE-REQUEST ip=" + changeIP() + " port=" + changePort();
    }
}
