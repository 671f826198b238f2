/*
 * Stand-in for the com.tinywebsocket library, which no package registry serves: a small
 * RFC 6455 WebSocket client written from the calls of the SIP stack's WebSocketConnection.
 * It has only the members those calls use.
 */
package com.tinywebsocket;

/**
 * Events of a client WebSocket, called from {@link WebSocket#readLoop()}.
 */
public interface WebSocketListener {

    void onMessage(WebSocket webSocket, boolean isText, byte[] packet);

    void onPong(WebSocket webSocket, byte[] bytes);

    /**
     * The peer sent a close frame.
     */
    void onDisconnect(WebSocket webSocket, int code, String reason);
}
