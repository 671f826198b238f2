package com.oblezo.ws.manager;

/**
 * A failed CMS operation; the message is the failure reason's text.
 */
public class WsException extends Exception {

    public WsException(String message) {
        // Only a message is kept. No cause is attached, so the underlying exception's stack trace
        // is not carried.
        super(message);
    }
}
