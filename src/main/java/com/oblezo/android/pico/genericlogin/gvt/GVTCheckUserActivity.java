/*
 * Gates entry to the GVT portal on an approval flag kept in Prefs. If the flag is already set, the
 * activity goes straight to GVTPortalActivity and closes itself; otherwise it shows two buttons
 * that each open GVTDialogActivity for a result. The dialog-type extra chooses what the dialog
 * shows, and the request code passed to startActivityForResult chooses how onActivityResult
 * reacts. Only an accepted terms dialog leads on to the portal, and reaching the portal sets the
 * flag so later launches skip the buttons. Pressing back here asks LogoutManager to close the
 * application.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class GVTCheckUserActivity extends BaseToolbarActivity {

    private static final String TAG = "GVTCheckUserActivity";

    // *************************************************************************************************
    // Consts
    // *************************************************************************************************
    public static final int GVT_NO_USER = 1;
    public static final int GVT_T_AND_C = 2;

    // *************************************************************************************************
    // Overridden Methods
    // *************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gvt_new_user);
        initGUI();
    }

    private void initGUI() {
        // if the t&c have been approved before - jump to portal
        if (Prefs.isTAndCApproved("")) {
            startGVTPortalActivity();
        } else {
            Button createNewUser = (Button) findViewById(R.id.gvt_new_user_create_new_user_button);
            Button activateUser = (Button) findViewById(R.id.gvt_phone_number_selection_continue_button);

            createNewUser.setOnClickListener(createNewUerListener);
            activateUser.setOnClickListener(activateUerListener);
        }
    }

    /**
     * Opens the no-user dialog; its reply comes back under request code GVT_NO_USER, for which
     * onActivityResult takes no further step.
     */
    View.OnClickListener createNewUerListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
            intent.putExtra(GVTDialogActivity.GVT_DIALOG_TYPE, GVTDialogActivity.GVTDialogType.GVT_NO_USER);
            startActivityForResult(intent, GVT_NO_USER);
        }
    };

    /**
     * Opens the terms dialog; a true reply under request code GVT_T_AND_C moves on to the portal.
     */
    View.OnClickListener activateUerListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
            intent.putExtra(GVTDialogActivity.GVT_DIALOG_TYPE, GVTDialogActivity.GVTDialogType.GVT_T_AND_C);
            startActivityForResult(intent, GVT_T_AND_C);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode);
        Log.d(TAG, "onActivityResult resultCode:" + resultCode);
        boolean result = false;
        try {
            result = data.getBooleanExtra(GVTDialogActivity.GVT_DIALOG_RESULT, false);
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "onActivityResult result:" + result);

        switch (requestCode) {
            case GVT_NO_USER: {
                break;
            }
            case GVT_T_AND_C: {
                if (result) {
                    startGVTPortalActivity();
                }
                break;
            }
        }
    }

    /**
     * Stores the approval before leaving so the next initGUI jumps straight here, then finish()
     * drops this screen from the back stack so back from the portal does not return to it.
     */
    private void startGVTPortalActivity() {
        Prefs.setTAndCApproved("", true);
        Intent browserIntent = new Intent(this, GVTPortalActivity.class);
        startActivity(browserIntent);
        finish();
    }

    /**
     * Back shuts down the whole application via LogoutManager, and the key is still passed on to
     * the default handling afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogoutManager.closeApplication(true);
        }
        return super.onKeyDown(keyCode, event);
    }
}
