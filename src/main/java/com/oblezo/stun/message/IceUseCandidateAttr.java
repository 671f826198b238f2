package com.oblezo.stun.message;

/**
 * USE-CANDIDATE (0x0025, RFC 5245 19.1): flag attribute without value.
 */
public class IceUseCandidateAttr extends STUNAttribute
{
    static final int TYPE = 0x0025;

    public IceUseCandidateAttr()
    {
        // A received value is dropped, so this attribute is always encoded empty.
        super(TYPE, new byte[0]);
    }

    @Override
    public String toString()
    {
        return "USE-CANDIDATE";
    }
}
