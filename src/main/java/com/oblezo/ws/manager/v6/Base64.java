package com.oblezo.ws.manager.v6;

/**
 * Base64 with the platform's flag conventions (flags 0 = DEFAULT: line breaks every 76 characters,
 * NO_WRAP: one line).
 */
public class Base64 {

    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    public static byte[] encode(byte[] input, int flags) {
        // Any flags with bit 2 set give one unbroken line. Other bits are ignored.
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encode(input);
        }
        // The MIME encoder breaks lines but adds no final separator, so one newline is appended.
        // 57 bytes give 76 characters followed by "\n".
        String s = java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(input) + "\n";
        return s.getBytes();
    }

    public static String encodeToString(byte[] input, int flags) {
        return new String(encode(input, flags));
    }
}
