/*
 * Gates activity startup on the login state. If the app is not ACTIVE, onCreate opens the splash
 * screen, finishes this activity and raises stopCurrentAction. Otherwise it registers the activity
 * as current, makes sure a handler exists and logs build details. The Back key sends the whole
 * task to the background instead of closing the activity. startPushCall is a static entry point
 * that acts on stored push call parameters: while they have not expired it either places a call
 * through the engine or opens the incoming-call screen, and once they expire it clears push mode
 * and closes the application.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

import java.util.Date;

public class BasePicoStart extends BaseToolbarActivity {
    
    static final String TAG = "BasePicoStart";
    
    /**
     * Set to true only when onCreate has redirected to the splash screen, so code running after
     * super.onCreate can see that the activity is already finishing and skip its own setup.
     */
    protected boolean stopCurrentAction = false;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LoginManager.getAppState() != LoginManager.AppLoginState.ACTIVE)
        {
            Intent intent = new Intent(this,SplashActivity.class);
            startActivity(intent);
            this.finish();
            stopCurrentAction = true;
        }
        else
        {
            PhApp.setCurrentActivity(this);
            
            // The handler field is inherited and created only when absent, so a handler that
            // already exists is kept rather than replaced.
            if (handler == null) {
                handler = new Handler();  // anything calls onCreate is in main thread
            }
            // Any failure while printing the banner is swallowed, so logging build details can
            // never stop the activity from starting.
            try {
                DeviceUtils.banner(this, "PicoStart", this.getString(R.string.BUILD_NUMBER_RES));
            }
            catch (Exception e) {
            }
            Log.i("BasePicoStart", "Vendor: " + getResources().getText(R.string.vendor) +
                    " VE: AC " + (PicoUtils.isStandAlone() ? "(STANDALONE)" : "(CMS)"));
            Log.i("BasePicoStart", "Build Number: " + this.getString(R.string.BUILD_NUMBER_RES));
            
            LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent msg)
    {
        boolean result = true;
            
        // The activity is not finished here, and result stays true to report the key as consumed;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            //try to go to the home screen
            moveTaskToBack(true);
        }
        else
        {
            result = super.onKeyDown(keyCode,msg);
        }
        
        return result;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();    
    }

    /**
     * Returns true only when a call or the incoming-call screen was started; returns false when
     * the stored push parameters have expired, after the app has been told to close.
     */
    public static boolean startPushCall() {
        boolean retVal = false;
        C2dmCallParams c2dmCallParams = Prefs.getPushModeCallParams();
        long ts = new Date().getTime();
        // The stored timestamp works as an expiry time in milliseconds. With a timestamp of 1000
        // and a current time of 900 the call is handled; at a current time of 1000 or later the
        // timeout branch runs.
        if (c2dmCallParams.getTimestamp() > ts) {
            if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                String prefixNumber = AndroidAdapter.getContext().getString(R.string.c2dm_call_prefix);
                String to = c2dmCallParams.getToTag();
                String from = c2dmCallParams.getFromTag();
                String convid = c2dmCallParams.getCallId();
                
                // The push account is created before callWithReplace is issued with the from tag,
                // to tag, call ID, configured prefix and caller ID.
                LoginManager.createPushAccount();
                MVPhoneCommands.callWithReplace(from, to, convid, prefixNumber, c2dmCallParams.getCallerId());
                retVal = true;
            } else {
                Log.d(TAG, "c2dmCallParams.getCallerId(): " + c2dmCallParams.getCallerId());

                Intent autoLoginIntent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
                autoLoginIntent.putExtra("secondcall", false);
                autoLoginIntent.putExtra("callee", c2dmCallParams.getCallerId());
                autoLoginIntent.putExtra("callee_number", c2dmCallParams.getCallerId());
                // NEW_TASK is needed because the activity is started from the application context
                // and not from an activity.
                autoLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                AndroidAdapter.getContext().startActivity(autoLoginIntent);
                retVal = true;
            }
        } else {
            // Both push flags are cleared before the application is closed.
            Prefs.setPushMode(false);
            Prefs.setPushModeCallState(false);
            Log.d(TAG, "the push incoming call timed out close the app");
            LogoutManager.closeApplication();
        }
        
        return retVal;
    }
}
