package com.rest.android.cmsclient.util.V6;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 for the HTTP Basic authorization header.
 */
public class Base64Utility {

    /**
     * Encodes the UTF-8 bytes of the text on a single line, e.g. "user:pass" gives "dXNlcjpwYXNz".
     */
    public static String encode(String text) throws IOException {
        // NO_WRAP keeps the result on one line, since a line break would end the header value.
        // getBytes throws UnsupportedEncodingException, an IOException, hence the throws clause.
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }
}
