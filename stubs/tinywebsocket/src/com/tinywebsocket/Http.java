/*
 * Stand-in for the com.tinywebsocket library, which no package registry serves: a small
 * RFC 6455 WebSocket client written from the calls of the SIP stack's WebSocketConnection.
 * It has only the members those calls use.
 */
package com.tinywebsocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP pieces of the opening handshake.
 */
public class Http {

    /**
     * One header line of the upgrade request, such as "Pragma: no-cache".
     */
    public static class Header {
        final String line;

        public Header(String line) {
            this.line = line;
        }

        @Override
        public String toString() {
            return line;
        }
    }

    /**
     * Reads one CRLF (or LF) ended line of ISO-8859-1 text, without the line end.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("EOF in HTTP header");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
