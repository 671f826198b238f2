package com.oblezo.stun.message;

/**
 * Thrown when a datagram looks like a STUN message but its header or attributes
 * do not fit the RFC 5389 wire format (truncated header, wrong length, attribute
 * running past the end of the message).
 */
public class STUNParserException extends Exception
{
    /**
     * Checked exception, so every parse path must catch it or declare it.
     */
    public STUNParserException(String message)
    {
        super(message);
    }
}
