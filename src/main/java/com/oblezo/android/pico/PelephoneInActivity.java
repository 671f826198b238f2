/*
 * Shows the user's IN status with a checkbox and sends a new status to the Pelephone login handler
 * when the checkbox is clicked. onCreate registers the activity as the handler's GUI listener and
 * asks for the client status. onGetClientStatusResult then builds the screen through inScreen.
 * Each checkbox click checks the VoIP policy before calling runUpdateClientStatus, and
 * onUpdateClientStatusResult rebuilds the screen from the stored preference. The fields INEnabled
 * and status carry the checkbox state and the last sent status across these callbacks and the
 * retry buttons of the error dialogs, and onDestroy clears the listener.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class PelephoneInActivity extends BaseToolbarActivity implements PelephoneLoginGuiListener {
    /**
     * Checkbox state that inScreen and setText read. It is set from the fetched status, from the
     * checkbox on click, or from PELEPHONE_IN_ENABLED after a successful update.
     */
    private boolean INEnabled = false;
    private static final String TAG = "PelephoneInActivity";
    /**
     * Intent extra key. The OK button is shown only when the starting intent carries true under
     * it.
     */
    public static final String SHOW_OK_BUTTON = "show_ok_button";
    private boolean showOkButton = false;

    /**
     * Last status passed to runUpdateClientStatus, kept so the retry button in
     * onUpdateClientStatusResult resends the same value.
     */
    private int status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelephone_in_screen);
        // Defaults to false, so a caller that passes no extra gets no OK button.
        showOkButton = getIntent().getBooleanExtra(SHOW_OK_BUTTON, false);
        Button okButton = (Button) findViewById(R.id.in_ok_button);
        if(!showOkButton){
            okButton.setVisibility(View.GONE);
        }else{
            okButton.setVisibility(View.VISIBLE);
        }
        // The listener is set before the request so the result callback reaches this activity; the
        // progress dialog shown next is hidden in onGetClientStatusResult.
        PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
        showProgressDialog();
        PelephoneLoginHandler.getInstance().runGetClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME));
        // Location updates start only when the use_location_service resource flag is true, the
        // same flag that chooses the location dialogs below.
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            ACLocationManagerWrapper.getInstance().startLocationUpdates();
        }
    }

    /**
     * Builds the screen from INEnabled. When off is true, the checkbox is made unclickable, a
     * click would send IN_STATUS_PUSH, and the dialpad-button preference is stored as false. When
     * off is false, that preference is stored as true and clicks send the checked state.
     */
    private void inScreen(final boolean off) {
        CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
        TextView info1 = (TextView) findViewById(R.id.info_1_tv);
        TextView info2 = (TextView) findViewById(R.id.info_2_tv);
        TextView info0 = (TextView) findViewById(R.id.info_0_tv);
        TextView text = (TextView) findViewById(R.id.in_screen_color_text);
        TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView title = (TextView) findViewById(R.id.textView1);

        // On devices that isRTLProblematicDevice reports, every text on the screen is aligned to
        // its start edge.
        if (isRTLProblematicDevice()) {
            info1.setGravity(Gravity.START);
            info2.setGravity(Gravity.START);
            info0.setGravity(Gravity.START);
            text.setGravity(Gravity.START);
            titleCb.setGravity(Gravity.START);
            title.setGravity(Gravity.START);
        }

        info1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
        info2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int status;
                showProgressDialog();
                // The policy is checked on every click, with the progress dialog shown only around
                // the check. The result picks one of three branches, and only ALLOWED sends a
                // status.
                ConnectionManager.VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);
                hideProgressDialog();
                switch (res) {
                    case ALLOWED:
                        showProgressDialog();
                        // With off set, the checkbox is ignored: IN_STATUS_PUSH is sent and
                        // INEnabled is cleared.
                        if (off) {
                            status = PelephoneLoginActivity.IN_STATUS_PUSH;
                            INEnabled = false;
                        } else {
                            // By the time onClick runs the checkbox has already toggled, so
                            // isChecked gives the new value. For example, ticking it sends
                            // IN_STATUS_TRUE and unticking it sends IN_STATUS_FALSE.
                            INEnabled = cb.isChecked();
                            if (INEnabled) {
                                status = PelephoneLoginActivity.IN_STATUS_TRUE;
                            } else {
                                status = PelephoneLoginActivity.IN_STATUS_FALSE;
                            }
                        }
                        // Remembered so a retry after a failure resends the same status
                        PelephoneInActivity.this.status = status;
                        // The progress dialog shown at the start of this branch is hidden in
                        // onUpdateClientStatusResult.
                        PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), status);

                        break;

                    case NOT_ALLOWED:
                        // A forbidden policy disables the dialpad button. With location service
                        // on, a dialog whose button only closes it is shown; otherwise a
                        // connection error with the home error text is shown with no callback.
                        Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                            DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            };
                            handleLocationError2(settingsButton);
                        } else {
                            Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                            PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, null, getString(R.string.pelephone_in_home_error), "");
                        }
                        break;

                    // With location service on, the dialog's button opens the system location
                    // settings for a result under LOCATION_ENABLE_REQUEST; with it off, nothing is
                    // shown.
                    case LOCATION_SERVICE_DISABLED:
                        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                            DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
                                }
                            };
                            handleLocationError1(settingsButton);
                        }
                        break;
                }
            }
        });
        Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, !off);
        if (off) {
            // This must come after setOnClickListener, because setting a click listener makes the
            // view clickable again.
            cb.setClickable(false);
        }
        // Callers set INEnabled before calling inScreen, so the checkbox shows the state just
        // fetched or stored.
        cb.setChecked(INEnabled);
        Button okButton = (Button) findViewById(R.id.in_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PelephonePopupActivity opens only when the stored IN flag is true, and the
                // screen finishes in both cases.
                if(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
                    Intent intent = new Intent(PelephoneInActivity.this, PelephonePopupActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        if(!showOkButton){
            okButton.setVisibility(View.GONE);
        }else{
            okButton.setVisibility(View.VISIBLE);
        }

        setText(INEnabled);
    }

    @Override
    public void onSignPopupResult(PelephoneResultState resultState, int errorCode) {

    }

    @Override
    public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode) {
        // On success, INEnabled comes from the stored preference, not from the checkbox, and off
        // again depends only on whether a push token exists. The phone is then marked
        // uninitialized, its thread is reinitialized, the account is updated and the new state is
        // passed to CallBackHandler.
        hideProgressDialog();
        if (resultState == PelephoneResultState.SUCCESS) {
            String token = GCMWrapper.getInstance().getPushToken();
            boolean off = token == null;
            INEnabled = Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED);
            inScreen(off);
            Log.d(TAG, "IN Enabled = " + Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED));

            MVPhoneCommands.setPhoneInitialized(false);
            PhApp.reinitPhoneThread(AndroidAdapter.getContext());
            LoginManager.updateAccount();
            CallBackHandler.pelephoneInChanged(INEnabled);
        } else {
            // On failure, retry resends the status field with a progress dialog. OK does nothing,
            // so the screen stays open with its last state.
            PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), status);
                }

                @Override
                public void onOkClick() {
                }
            };
            PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, callBack, getString(R.string.connection_error_message), "");
        }
    }

    @Override
    public void onGetClientStatusResult(int status, int errorCode) {
        // A status of -1 is treated as a failed fetch. Any other value enables IN only when it
        // equals IN_STATUS_TRUE.
        hideProgressDialog();
        if (status != -1) {
            INEnabled = status == PelephoneLoginActivity.IN_STATUS_TRUE;
            CallBackHandler.pelephoneInChanged(INEnabled);
            String token = GCMWrapper.getInstance().getPushToken();
            boolean off = token == null;
            /* without a push token, update the client status to 6 */
            if (off){
                // Remembered so a retry after a failure resends the same status
                PelephoneInActivity.this.status = PelephoneLoginActivity.IN_STATUS_PUSH;
                // Without a push token, IN_STATUS_PUSH is sent at once on a separate thread, with
                // no progress dialog, and is stored in status first for a later retry.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), PelephoneLoginActivity.IN_STATUS_PUSH);

                    }
                }).start();
            }
            showProgressDialog();
            // The policy result overrides the token check. For example, with no token but ALLOWED,
            // off becomes false and the checkbox stays clickable even though IN_STATUS_PUSH was
            // already sent. NOT_ALLOWED and LOCATION_SERVICE_DISABLED force off to true.
            ConnectionManager.VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);
            hideProgressDialog();
            switch (res) {
                case ALLOWED:
                    off = false;
                    break;

                case NOT_ALLOWED:
                    off = true;
                    if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                        DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        };
                        handleLocationError2(settingsButton);
                    }
                    break;

                case LOCATION_SERVICE_DISABLED:
                    off = true;
                    if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
                        DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
                            }
                        };
                        handleLocationError1(settingsButton);
                    }
                    break;
            }
            inScreen(off);
        } else {
            // On a failed fetch, retry asks for the status again. OK closes the screen through the
            // inherited handler, and nothing happens if that handler is null.
            PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
                @Override
                public void onRetryClick() {
                    showProgressDialog();
                    PelephoneLoginHandler.getInstance().runGetClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME));
                }

                @Override
                public void onOkClick() {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            };
            PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, callBack, getString(R.string.connection_error_message), "");
        }
    }

    @Override
    public void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener here stops the shared handler from calling back into this
        // destroyed activity.
        PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
    }

    /**
     * Sets the title and coloured text for the on or off state. Each colour is read from a color
     * resource as a string and parsed with Color.parseColor.
     */
    private void setText(boolean isOn) {
        TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
        TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
        if (isOn) {
            titleCb.setText(getString(R.string.pelephone_in_text_on_title));
            tv.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
            tv.setText(getString(R.string.pelephone_in_text_on));
        } else {
            titleCb.setText(getString(R.string.pelephone_in_text_off_title));
            tv.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
            tv.setText(getString(R.string.pelephone_in_text_off));
        }
    }
}
