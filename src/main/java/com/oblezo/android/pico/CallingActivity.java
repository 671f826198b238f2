/*
 * Drives the outgoing-call screen. onCreate reads the number from the intent, registers the call,
 * STUN and audio-route callbacks, and asks the call policy how the number may be dialed.
 * startCalling then does one of four things: it places a SIP call, hands the number to GSM
 * dialing, asks the user first, or rejects it. Most callbacks are reposted onto handler before
 * they touch the UI. An established call just finishes this screen, while a terminated one either
 * moves to ConnectedActivity or reports the failure and closes. onDestroy undoes every
 * registration that onCreate made.
 */
package com.oblezo.android.pico;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.policy.CallPolicyAnswer;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.TimerTask;

public class CallingActivity extends BaseCallActivity {

    /**
     * Intent extra keys read in onCreate. PHONE_NUMBER is required, and a missing or empty value
     * finishes the screen at once. CALL_PREFIX is prepended to the policy's user number, and
     * VIDEO_ENALBED is passed to the call and defaults to false.
     */
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CALL_PREFIX = "call_prefix";
    public static final String VIDEO_ENALBED = "video_enabled";

    /**
     * Id given to showDialog by startCalling and matched in onCreateDialog to build the GSM
     * fallback prompt.
     */
    private static final int DIALOG_CT_ASK_GSM = 0;
    private static final String TAG = "Calling";
    /**
     * Starts as the intent's number. dialGsmNumber replaces it with the policy's dialNumber when
     * that is set.
     */
    private String phoneNumber;
    private TimerTask timerTask;
    /**
     * Filled by checkCallPolicy. type picks the branch in startCalling, userNumber is passed as
     * the caller identity to MVPhoneCommands.call, and dialNumber overrides the GSM target. If no
     * policy exists or the check throws, it keeps whatever the constructor gave it.
     */
    CallPolicyAnswer callPolicyAnswer;
    /**
     * Any result other than SUCCESS marks the network as SIP-ALG on the callback's own thread,
     * then closes the screen on the UI thread. If still registered, it first shows a
     * connection-error dialog; if not, it closes directly. SUCCESS only logs.
     */
    CallBackHandler.StunCallBack stunCallBack = new CallBackHandler.StunCallBack() {
        @Override
        public void stunResponse(Session session, final CallBackHandler.StunResult result) {
            Log.i(TAG, "stunResponse, result = " + result + " handler " + handler);
            if (result != CallBackHandler.StunResult.SUCCESS) {
                // Set before the handler check, so the flag is recorded even when handler is null
                // and no UI follows.
                MVPhoneCommands.isSipAlgNetwork = true;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != CallBackHandler.StunResult.SUCCESS) {
                            if (MVPhoneCommands.isRegistered()) {
                                ErrorHandler.ExecuteFunction exe = new ErrorHandler.ExecuteFunction() {
                                    @Override
                                    public void execute() {
                                        closeCurrentScreen();
                                    }
                                };
                                // The same action is passed for both dialog buttons, so either
                                // button closes the screen.
                                Dialog dialog = ErrorHandler.handleCallConnectionErrorCallingScreen(CallingActivity.this, exe, exe);
                                // Back on the dialog closes the screen as well. Any other key
                                // returns false and is left to the dialog's default handling.
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        boolean handled = false;
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            closeCurrentScreen();
                                            handled = true;
                                        }
                                        return handled;
                                    }
                                });
                            } else {
                                closeCurrentScreen();
                            }
                        }
                    }
                });
            }
        }
    };
    /**
     * Early media means audio flows before answer, so the DTMF button is enabled here to let
     * digits be sent while still ringing.
     */
    CallBackHandler.EarlyMediaCallback earlyMediaCallback = new CallBackHandler.EarlyMediaCallback() {
        @Override
        public void earlyMediaEstablished() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        enableDialpad();
                    }
                });
            }
        }
    };
    /**
     * Once the call is established this screen is no longer needed. Only the proximity lock is
     * released here, unlike the fuller cleanup in closeCurrentScreen.
     */
    CallBackHandler.EstablishedCallCallback establishedCallCallback = new CallBackHandler.EstablishedCallCallback() {
        @Override
        public void establishedCall(String dialogId) {
            Log.i(TAG, "establishedCall: " + dialogId);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "close CallingActivity");
                        LockManager.releaseProximitySensorScreenLock();
                        finish();
                    }
                });
            }
        }
    };
    /**
     * Ignored while MVPhoneCommands.isCalling() is true. If other sessions remain, the screen
     * switches to ConnectedActivity at once without the handler. Otherwise the UI thread releases
     * the proximity lock and reports the failure before closing.
     */
    CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {

        @Override
        public void terminatedCall(final SipResponse sipResponse, final int reasonCode) {
            if (!MVPhoneCommands.isCalling()) {
                if (!MVPhoneCommands.getSessions().isEmpty()) {
                    Intent intent = new Intent(CallingActivity.this, ConnectedActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Log.i(TAG, "terminatedCall, reasonCode = " + reasonCode);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LockManager.releaseProximitySensorScreenLock();
                                // reasonCode 1 gets the connection-error dialog, which closes the
                                // screen when acted on. Any other value shows the SIP status as a
                                // toast and closes immediately.
                                if (reasonCode == 1) {
                                    ErrorHandler.handleCallConnectionError(CallingActivity.this, new ErrorHandler.ExecuteFunction() {

                                        @Override
                                        public void execute() {
                                            closeCurrentScreen();
                                        }
                                    });
                                } else {
                                    PicoUtils.displayToastWithSipStatusCode(sipResponse);
                                    closeCurrentScreen();
                                }
                            }
                        });
                    }
                }
            }
        }

    };

    /**
     * Order matters here. The call notification replaces the registration one, the number is
     * checked, and all callbacks are registered before startCalling, so events from the new call
     * are not missed. acquireActiveCallLock is paired with releaseActiveCallLock in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_layout);
        NotificationUtils.getInstance().removeRegisterState();
        NotificationUtils.getInstance().addDefaultNotification(CallingActivity.class, AndroidAdapter.getContext().getString(R.string.app_name), null, R.drawable.icon_connected_phone, null, null, NotificationUtils.ID_CALL);

        phoneNumber = getIntent().getStringExtra(PHONE_NUMBER);
        Log.d(TAG, "phone number = " + phoneNumber);

        if (phoneNumber == null || phoneNumber.equals("")) {
            finish();
        } else {
            CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
            CallBackHandler.registerEstablishedCallCallback(establishedCallCallback);
            CallBackHandler.registerEarlyMediaCallBack(earlyMediaCallback);
            CallBackHandler.registerStunCallBack(stunCallBack);
            AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
            AcAudioManager.getInstance().registerCurrentAudioRouteChanged(currentAudioRouteChanged);
            dialNumbersLayout = findViewById(R.id.dial_numbers_layout);
            PhApp.addCurrentCallToDB = true;

            // Keeping homePressed true stops onPause from cancelling timerTask. closeCurrentScreen
            // sets it back to false.
            PicoUtils.homePressed = true;
            acquireActiveCallLock();

            if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor)) {
                LockManager.acquireProximitySensorScreenLock();
            }

            // checkCallPolicy fills callPolicyAnswer. Any throwable is logged and swallowed, so
            // startCalling still runs with the answer's current values.
            try {
                callPolicyAnswer = new CallPolicyAnswer();
                if (LoginManager.callPolicy != null) {
                    LoginManager.callPolicy.checkCallPolicy(phoneNumber, callPolicyAnswer);
                    Log.d(TAG, "phone number = " + phoneNumber);
                    String callPrefix = getIntent().getStringExtra(CALL_PREFIX);
                    if (callPrefix != null) {
                        // For example, prefix "9" with userNumber "1234" gives "91234". The prefix
                        // is applied only when a policy exists.
                        callPolicyAnswer.userNumber = callPrefix + callPolicyAnswer.userNumber;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "call short number error");
            }

            // The outgoing UI and buttons are set up before startCalling, because several of its
            // branches close the screen straight away.
            initContactInfo(phoneNumber);
            setCallState(ScreenType.OUTGOING);
            initCallButtons();
            boolean videoEnalbed = getIntent().getBooleanExtra(VIDEO_ENALBED, false);
            startCalling(videoEnalbed);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes audio routes on every resume, since routes may have changed while the screen
        // was paused.
        updateAudioRoutes();
    }

    /**
     * Legacy showDialog hook. An unknown id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CT_ASK_GSM:
                dialog = displayCTAskGsmDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * OK dials the number over GSM and closes the screen. Cancel dismisses the dialog and finishes
     * without the notification and lock cleanup of closeCurrentScreen.
     */
    private Dialog displayCTAskGsmDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getString(R.string.CALL_NOT_ALLOWED));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialGsmNumber();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        return alertDialog;
    }

    /**
     * type 1 dials GSM directly, and types 2 and 3 ask the user first. Type 4 shows a rejection
     * toast, hangs up and closes after a delay. Any other value places a SIP call, and if that
     * call returns false it follows the same toast, hangup and delayed close.
     */
    public void startCalling(boolean videoEnalbed) {
        switch (callPolicyAnswer.type) {
            case 1:
                dialGsmNumber();
                break;
            case 2:
                showDialog(DIALOG_CT_ASK_GSM);
                break;
            case 3:
                Log.d(TAG, "phone number = " + phoneNumber + " local calls not allowed");
                showDialog(DIALOG_CT_ASK_GSM);
                break;
            case 4:
                Log.d(TAG, "phone number = " + phoneNumber + " rejected by the CMS");
                GUIUtils.createToast(this, getResources().getString(R.string.call_rejected));
                hangup();
                new CloseScreenTimerTask().execute();
                break;
            default:
                if (!MVPhoneCommands.call(callPolicyAnswer.userNumber, phoneNumber, videoEnalbed)) {
                    // Hangup failures are caught here so the delayed close below is still
                    // scheduled. The type 4 branch has no such guard.
                    try {
                        Log.d(TAG, "error making call to: " + phoneNumber);

                        GUIUtils.createToast(this, getResources().getString(R.string.call_rejected));
                        hangup();

                    } catch (Throwable e) {
                        Log.e(TAG, "hangup error", e);
                    }
                    new CloseScreenTimerTask().execute();
                }
        }

    }

    /**
     * The policy's dialNumber, when non-null, becomes both the GSM target and the stored
     * phoneNumber.
     */
    private void dialGsmNumber() {
        if (callPolicyAnswer.dialNumber != null){
            phoneNumber = callPolicyAnswer.dialNumber;
        }
        PicoUtils.dialGsmNumber(this, phoneNumber);
        closeCurrentScreen();
    }

    /**
     * Only logs the result. Any code other than RESULT_OK is reported as a bad response.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: check resultCode = " + resultCode);
        switch (resultCode) {
            case RESULT_OK:
                break;
            default:
                Log.d(TAG, "onActivityResult bad response: " + resultCode);
        }
    }

    /**
     * Cancels timerTask only when the screen is on and homePressed is false, which is after
     * closeCurrentScreen has reset the flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn() && !PicoUtils.homePressed) {
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
    }

    /**
     * dtmfButton can be null, so the call is skipped in that case.
     */
    void enableDialpad() {
        if (dtmfButton != null) {
            dtmfButton.setEnabled(true);
        }
    }

    /**
     * Restores the state that onCreate changed. The call notification is removed, the registration
     * notification is set from the live registration status, the proximity lock is released and
     * music is restored, all before finish.
     */
    public void closeCurrentScreen() {
        PicoUtils.homePressed = false;
        NotificationUtils.getInstance().removeNotificationCall();
        NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
        LockManager.releaseProximitySensorScreenLock();
        RingManager.restoreMusic();
        finish();
        Log.d(TAG, "close closeCurrentScreen CallingActivity");
    }

    /**
     * Back ends the call. It marks the screen ENDED, disables the dial pad and buttons, hangs up
     * and restores music, and logs any failure. The screen is finished and the key consumed even
     * if hangup throws. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                setCallState(ScreenType.ENDED);
                dialNumbersLayoutEnable = false;
                buttonClickEnalbed = false;
                hangup();
                RingManager.restoreMusic();
            } catch (Throwable e) {
                Log.e(TAG, "hangup error", e);
            }
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * If sessions are still active, ConnectedActivity is shown so the call stays reachable. Every
     * callback registered in onCreate is unregistered here, and the fields are nulled to drop
     * their references.
     */
    @Override
    protected void onDestroy() {
        if (!MVPhoneCommands.getSessions().isEmpty()) {
            Intent intent = new Intent(this, ConnectedActivity.class);
            startActivity(intent);
            finish();
        }
        AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
        AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(currentAudioRouteChanged);
        super.onDestroy();

        releaseActiveCallLock();

        CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
        CallBackHandler.unregisterEstablishedCallCallback(establishedCallCallback);
        CallBackHandler.unregisterEarlyMediaCallBack(earlyMediaCallback);
        CallBackHandler.unregisterStunCallBack(stunCallBack);

        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = null;
        stunCallBack = null;
        earlyMediaCallback = null;
        earlyMediaCallback = null;
        establishedCallCallback = null;
        terminatedCallCallBack = null;
        callPolicyAnswer = null;
    }

    // Closes the calling screen after a two-second delay.
    class CloseScreenTimerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // wait(2000) on the task's own monitor is never notified, so it acts as a 2000 ms
            // pause on the background thread. An interrupt ends the pause early, but the screen
            // still closes.
            synchronized (this) {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    Log.d(TAG, "CloseScreenTimerTask interrupted");
                }
                return null;
            }
        }

        /**
         * onPostExecute runs on the main thread, where closeCurrentScreen and finish must be
         * called.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            closeCurrentScreen();
        }
    }

}
