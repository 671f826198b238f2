package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;

/**
 * Result of a {@link STUNClient} binding request: called once, either with the
 * matching response or after the client's timeout.
 */
public interface STUNClientCallback
{
    public void response(STUNMessage message, Object userData);

    public void responseTimeout(Object userData);
}
