/*
 * Entry activity that never shows its own UI. It brings the current call screen to the front,
 * opens the dialpad tab when signed in with the SIP phone running, or starts the splash screen
 * otherwise, and then finishes.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class PhoneIntentActivity extends Activity {

    private static final String TAG = "PhoneIntentActivity";
    /**
     * Static and set from outside by the current call screen; when it is non-null, that screen
     * is brought back to the front.
     */
    public static Class callScreenClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "callScreenClass: " + callScreenClass);
        if(callScreenClass != null) {
            Intent newIntent = new Intent(this, callScreenClass);
            // SINGLE_TOP together with REORDER_TO_FRONT moves an existing instance of the call
            // screen forward instead of stacking a new one.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(newIntent);
        }else {
            // Both the signed-in preference and a started SIP phone are needed to go straight to
            // the dialpad; either one missing leads to the splash screen.
            if(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN) && SipPhoneService.sipPhoneStarted) {
                LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
                PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
            }else{
                Intent newIntent = new Intent(this, SplashActivity.class);
                startActivity(newIntent);
            }
        }
        // Reached on every branch, so this activity is always removed right after routing.
        finish();
    }
}
