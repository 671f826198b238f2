/*
 * Receives an intent carrying a phone URI, extracts the number and rebroadcasts it inside this app
 * as an outgoing-call action, then finishes at once. Any failure reading the number finishes the
 * activity without broadcasting.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class CallInterceptionActivity extends Activity {
    private static final String TAG = "CallInterceptionActivity";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Log.d(TAG, "call catched send to call reciver");
        
        String phoneNumber;
        Intent outGoingAndroidPhoneIntent = new Intent();
        // Cleared before parsing, so it is reset even when parsing fails.
        Prefs.setSPNextCallToGsm(false);
        
        if (PicoUtils.getStringBoolean(R.string.use_phone_parser)) {
            try {
                // getSchemeSpecificPart drops the scheme: "tel:(03) 555-1234" gives "(03)
                // 555-1234", which cleaning turns into "035551234".
                phoneNumber = cleanPhoneNumber(getIntent().getData().getSchemeSpecificPart());
            } catch (Exception e) {
                Log.e(TAG, "oops " + e);
                finish();
                return;
            }
        }
        else {
            try {
                // Takes the part between the first and second colon. A URI with no colon throws,
                // as does missing intent data, and either way the activity finishes.
                phoneNumber = getIntent().getData().toString().split(":")[1];
            } catch (Exception e) {
                Log.e(TAG, "oops " + e);
                finish();
                return;
            }
        }
        Log.d(TAG, "phoneNumber " + phoneNumber);
        
        outGoingAndroidPhoneIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
        outGoingAndroidPhoneIntent.setAction("com.android.intent.outgoingcall");
        // The package restriction delivers the broadcast only to this app's own receivers.
        outGoingAndroidPhoneIntent.setPackage(getPackageName());
        sendBroadcast(outGoingAndroidPhoneIntent);
        finish();
    }
        
    /**
     * Removes spaces, hyphens and round, curly and square brackets; other characters such as '+'
     * are kept.
     */
    private String cleanPhoneNumber(String phoneNumber) {
        return phoneNumber
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("{", "")
                .replace("}", "")
                .replace("[", "")
                .replace("]", "")
                ;
    }
}
