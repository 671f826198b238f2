/*
 * Stand-in for the com.tinywebsocket library, which no package registry serves: a small
 * RFC 6455 WebSocket client written from the calls of the SIP stack's WebSocketConnection.
 * It has only the members those calls use.
 */
package com.tinywebsocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/**
 * Client end of a WebSocket on an already connected socket (RFC 6455): the opening handshake,
 * masked data, ping and close frames out, and a read loop that hands the frames in to a listener.
 */
public class WebSocket {

    static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    static final int OP_CONTINUATION = 0x0, OP_TEXT = 0x1, OP_BINARY = 0x2, OP_CLOSE = 0x8, OP_PING = 0x9,
            OP_PONG = 0xA;
    static final SecureRandom random = new SecureRandom();

    final Socket socket;
    final InputStream in;
    final OutputStream out;
    final WebSocketListener listener;
    volatile boolean closeSent;

    private WebSocket(Socket socket, InputStream in, WebSocketListener listener) throws IOException {
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
        this.listener = listener;
    }

    /**
     * Sends the upgrade request for uri on the connected socket and checks the 101 answer.
     */
    public static WebSocket openClient(Socket socket, URI uri, List<Http.Header> extraHeaders,
            WebSocketListener listener) throws IOException {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(uri.getHost()).append(uri.getPort() != -1 ? ":" + uri.getPort() : "").append("\r\n");
        sb.append("Upgrade: websocket\r\n");
        sb.append("Connection: Upgrade\r\n");
        sb.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        sb.append("Sec-WebSocket-Version: 13\r\n");
        if (extraHeaders != null) {
            for (Http.Header h : extraHeaders) {
                sb.append(h).append("\r\n");
            }
        }
        sb.append("\r\n");
        OutputStream os = socket.getOutputStream();
        os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        os.flush();

        InputStream is = new BufferedInputStream(socket.getInputStream());
        String status = Http.readLine(is);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("101")) {
            throw new IOException("WebSocket upgrade refused: " + status);
        }
        String accept = null;
        String line;
        while (!(line = Http.readLine(is)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        if (!acceptKey(key).equals(accept)) {
            throw new IOException("Wrong Sec-WebSocket-Accept: " + accept);
        }
        return new WebSocket(socket, is, listener);
    }

    /**
     * The Sec-WebSocket-Accept value that answers key.
     */
    static String acceptKey(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends data in one text or binary frame.
     */
    public void send(boolean isText, byte[] data) throws IOException {
        writeFrame(isText ? OP_TEXT : OP_BINARY, data);
    }

    public void ping(byte[] data) {
        try {
            writeFrame(OP_PING, data);
        } catch (IOException e) {
            // the read loop sees the broken socket
        }
    }

    /**
     * Sends a close frame (with the status code if it is not 0) and closes the socket.
     */
    public void close(int code, String reason) {
        try {
            if (!closeSent) {
                byte[] payload;
                if (code == 0) {
                    payload = new byte[0];
                } else {
                    byte[] r = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
                    payload = new byte[2 + r.length];
                    payload[0] = (byte) (code >> 8);
                    payload[1] = (byte) code;
                    System.arraycopy(r, 0, payload, 2, r.length);
                }
                writeFrame(OP_CLOSE, payload);
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads frames until the peer closes or the socket fails, passing messages and pongs to the
     * listener and answering pings.
     */
    public void readLoop() {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        boolean messageIsText = false;
        try {
            while (true) {
                int b0 = readByte();
                int b1 = readByte();
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                boolean masked = (b1 & 0x80) != 0;
                long len = b1 & 0x7F;
                if (len == 126) {
                    len = (readByte() << 8) | readByte();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | readByte();
                    }
                }
                if (len > Integer.MAX_VALUE) {
                    throw new IOException("frame too long: " + len);
                }
                byte[] mask = null;
                if (masked) {
                    mask = new byte[4];
                    readFully(mask);
                }
                byte[] payload = new byte[(int) len];
                readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                }
                switch (opcode) {
                    case OP_TEXT:
                    case OP_BINARY:
                        messageIsText = opcode == OP_TEXT;
                        message.reset();
                        // fall through
                    case OP_CONTINUATION:
                        message.write(payload);
                        if (fin) {
                            listener.onMessage(this, messageIsText, message.toByteArray());
                            message.reset();
                        }
                        break;
                    case OP_PING:
                        writeFrame(OP_PONG, payload);
                        break;
                    case OP_PONG:
                        listener.onPong(this, payload);
                        break;
                    case OP_CLOSE: {
                        int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                        String reason = payload.length > 2
                                ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                        close(code == 1005 ? 0 : code, reason);
                        listener.onDisconnect(this, code, reason);
                        return;
                    }
                    default:
                        throw new IOException("unknown opcode " + opcode);
                }
            }
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            }
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    private void readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n == -1) {
                throw new EOFException();
            }
            off += n;
        }
    }

    /**
     * One final frame, masked as a client must.
     */
    private synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
        if (closeSent) {
            throw new IOException("WebSocket is closed");
        }
        if (opcode == OP_CLOSE) {
            closeSent = true;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) ((long) payload.length >> (8 * i)));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }
}
