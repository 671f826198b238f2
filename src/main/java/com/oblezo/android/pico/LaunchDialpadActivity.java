/*
 * Opens the start screen on its dialpad tab through the start tab helper and then finishes at
 * once, so this activity never shows a screen of its own.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;

public class LaunchDialpadActivity extends Activity {

    private static final String TAG = "LaunchRecentsActivity";

    @Override
    public void onCreate(Bundle bundle) {
    
        super.onCreate(bundle);
        Log.i(TAG, "LaunchRecentsActivity");

        // A null bundle passes no extra arguments to the tab.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, null);
        finish();
    }
}
