package com.oblezo.ws.manager;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.v6.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client token ("ct") that signs each request to the distribution server.
 */
public class DistributionServerUtils {

    private static final String TAG = "DistributionServerUtils";
    private static final String HASH_ALGORITHM = "HmacSHA256";

    /**
     * HMAC-SHA256 over the server's authorization token, keyed with the device value chosen for
     * authorization (uuid, IMSI, IMEI or OS identifier), Base64 on one line. Null if it cannot be
     * computed.
     */
    public static String getAuthValue(String authorizationToken, String value) {
        try {
            Mac mac = Mac.getInstance(HASH_ALGORITHM);
            // A null value or token throws inside the try and is caught below, so the method
            // returns null instead of throwing.
            mac.init(new SecretKeySpec(value.getBytes("UTF-8"), HASH_ALGORITHM));
            byte[] raw = mac.doFinal(authorizationToken.getBytes("UTF-8"));
            // The 32-byte digest becomes 44 Base64 characters with padding. NO_WRAP keeps them on
            // one line with no line breaks.
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "getAuthValue", e);
            return null;
        }
    }
}
