/*
 * Routes an incoming chat launch. If the user is signed in and the SIP service is running, it
 * marks the app active and opens the XMPP recents tab; otherwise it starts SplashActivity. In both
 * cases it finishes itself.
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

public class ChatIntentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recents tab is requested first with a fixed key/value bundle, before the sign-in
        // check runs.
        Bundle bundle = new Bundle();
        bundle.putString("TEST", "123456");
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.XMPP_RECENTS, bundle);
        if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN) && SipPhoneService.sipPhoneStarted) {
            LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.XMPP_RECENTS, null);
        } else {
            Intent newIntent = new Intent(this, SplashActivity.class);
            startActivity(newIntent);
        }
        finish();
    }
}
