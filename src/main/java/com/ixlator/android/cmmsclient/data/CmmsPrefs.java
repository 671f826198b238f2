/*
 * Stores app settings in a private preferences file named CMMSAPI_ENC. Every key and every string
 * value goes through AESUtil before it is written and after it is read, while int values are
 * stored as they are under a transformed key. Building an instance first copies the entries of the
 * older CMMSAPI file into the new one and then empties the old file. After that, every get and put
 * method touches only the new file. Keys and data use different AESUtil modes, so a key must
 * always pass through encryptKey to find its stored value.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblezo.mvutil.base64.AESUtil;

import java.util.Iterator;
import java.util.Map;

public class CmmsPrefs {

    private static final String TAG = "CmmsPrefs";

    private static final String CMMSAPI = "CMMSAPI";
    private static final String CMMSAPI_ENC = "CMMSAPI_ENC";
    private static final String CHARACTER_FILTER = "character_filter";
    /**
     * Default returned by getCharacterFilter when no filter has been stored: single quote, double
     * quote and slash.
     */
    public static final String STANDARD_FILTER = "'\"/";

    private SharedPreferences sharedPreferencesOld, sharedPreferencesNew;
    private SharedPreferences.Editor editorOld, editorNew;

    public CmmsPrefs(Context context) {
        sharedPreferencesOld = context.getSharedPreferences(CMMSAPI,Context.MODE_PRIVATE);
        sharedPreferencesNew = context.getSharedPreferences(CMMSAPI_ENC,Context.MODE_PRIVATE);
        editorOld = editorOld = sharedPreferencesOld.edit();
        editorNew = sharedPreferencesNew.edit();

        // Runs on every construction. Once the old file has been emptied, later runs find no
        // entries and only log.
        updateToEncrypt();
    }

    public void setCharacterFilter(String data) {
        putString(CHARACTER_FILTER, data);
    }

    public String getCharacterFilter() {
        return getString(CHARACTER_FILTER, STANDARD_FILTER);
    }

    public void putString(String key, String value) {
        key = encryptKey(key);
        value = encryptData(value);
        editorNew.putString(key, value);
        // commit writes synchronously, so the value is on disk before the method returns.
        editorNew.commit();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        key = encryptKey(key);
        String value = sharedPreferencesNew.getString(key, defValue);
        if (value != null)
            value = decryptData(value);
        return value;
    }

    public void putInt(String key, int value) {
        key = encryptKey(key);
        editorNew.putInt(key, value);
        editorNew.commit();
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defValue) {
        key = encryptKey(key);
        // Only the key is transformed, so int values sit in the file as plain numbers.
        int value = sharedPreferencesNew.getInt(key, defValue);
        return value;
    }

    private String encryptData(String message) {
        return encryptString(message, 0);
    }

    private String encryptKey(String message) {
        return encryptString(message, 1);
    }

    private String encryptString(String message, int mode) {
        if (message != null) {
            try {
                // If AESUtil throws, the catch leaves message as it was, so the input comes back
                // unchanged.
                message = AESUtil.encrypt(message, mode);
            } catch (Exception e) {

            }
        }
        return message;
    }

    private String decryptData(String message) {
        return decryptString(message, 0);
    }

    private String decryptKey(String message) {
        return decryptString(message, 1);
    }

    private String decryptString(String message, int mode) {
        if (message != null) {
            try {
                message = AESUtil.decrypt(message, mode);
            } catch (Exception e) {

            }
        }
        return message;
    }

    // Moves entries from the old plain preferences into the encrypted store.
    @SuppressWarnings("unchecked")
    public void updateToEncrypt() {
        Log.d(TAG, "updateToEncrypt");

        Map<String, ?> prefsList = sharedPreferencesOld.getAll();

        Iterator<?> it = prefsList.entrySet().iterator();

        String key;

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            key = pairs.getKey().toString();
            Object o = pairs.getValue();

            // A null value is stored as an empty string through putString.
            if (o == null)
                o = "";

            Class c = o.getClass();

            // Only String and Integer values are copied. Booleans, longs, floats and string sets
            // are passed over, and the clear below removes them from the old file as well.
            if (c.isAssignableFrom(String.class)) {
                putString(key, (String)o);
            }
            else if (c.isAssignableFrom(Integer.class) || c.isAssignableFrom(Integer.TYPE)) {
                putInt(key, (Integer)o);
            }
        }

        // Clearing after the loop stops the migration from repeating on the next construction.
        editorOld.clear().commit();
    }

}
