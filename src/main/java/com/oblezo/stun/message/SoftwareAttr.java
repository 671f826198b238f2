package com.oblezo.stun.message;

import java.nio.charset.StandardCharsets;

/**
 * SOFTWARE (0x8022, RFC 5389 15.10): UTF-8 text naming the agent.
 */
public class SoftwareAttr extends STUNAttribute
{
    static final int TYPE = 0x8022;

    public SoftwareAttr(String software)
    {
        // A null software throws NullPointerException here; the text is stored as UTF-8 bytes.
        super(TYPE, software.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString()
    {
        return "SOFTWARE " + new String(value, StandardCharsets.UTF_8);
    }
}
