/*
 * Routes an external request to open contacts. A signed-in user whose SIP phone is already started
 * goes straight to the contact list tab; anyone else goes to the splash screen.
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

public class ContactIntentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN) && SipPhoneService.sipPhoneStarted) {
            LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        // Finishes in both branches, so this activity never stays on the back stack.
        finish();
    }
}
