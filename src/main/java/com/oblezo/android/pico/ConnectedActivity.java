/*
 * Runs the in-call screen of an active call. onCreate registers six call, audio, QoS and
 * connectivity callbacks, takes the call locks and starts the foreground call service. onDestroy
 * undoes those steps in the same grouping. Callbacks from the engine and audio service are posted
 * to the inherited handler, so UI work runs on the main thread. A low QoS score can show a
 * throttled warning and can count towards a call handover. The handover turns Wi-Fi off when
 * cellular service is available. The screen closes only once no call sessions remain.
 */
package com.oblezo.android.pico;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.media.service.IQosCallback;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.intentservice.CallForegroundService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sensors.ProximitySensor;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Date;

public class ConnectedActivity extends VideoBaseActivity {

    // ****************************** Constants ********************************************//

    private static final String TAG = "Connected";

    // ****************************** Members **********************************************//
    private final int VOLUME_STEPS = 6;
    private final int VOLUME_MAX_PERCENTAGE = 100;


    /**
     * Kept from onCreate so the bundle stays reachable after creation.
     */
    private Bundle savedInstanceState;

    /**
     * Counts consecutive poor-quality reports for handover. A connectivity change can set it below
     * zero, so a handover then needs extra poor reports first.
     */
    public int callHandoverRetries = 0;

    public String strConnected = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_layout);
        Log.d(TAG, "onCreate()");
        WifiManagmentManager.getInstance().onStartCall();
        EmergencyVoipManager.getInstance().onStartCall();
        // Registrations here are matched one for one by the unregister calls in onDestroy; adding
        // a callback here without removing it there would leave it pointing at a destroyed
        // activity.
        this.savedInstanceState = savedInstanceState;

        PhApp.setCurrentActivity(this);
        CallBackHandler.registerTerminatedCallCallBack(terminatedCallCallBack);
        AudioEngineConnection.registerChannelNotActiveCallback(channelNotActiveCallback);
        AudioRTPSession.registerChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
        AcAudioManager.getInstance().registerAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
        AcAudioManager.getInstance().registerCurrentAudioRouteChanged(currentAudioRouteChanged);
        CallBackHandler.registerConnectivityChangeCallback(connectivityChangeCallback);
        cla.setCallQuality(R.drawable.call_quality_4);

        setCallState(ScreenType.CONNECTED);
        dialNumbersLayout = findViewById(R.id.dial_numbers_layout);

        // The inherited release comes before the optional acquire, so re-creating this screen does
        // not take the active-call lock on top of one already held.
        releaseActiveCallLock();
        if (PicoUtils.getStringBoolean(R.string.use_power_lock_in_call)) {
            LockManager.acquireActiveCallLock();
        }

        // Contact info is filled in here only for a single session; with several sessions it is
        // left to later updates such as the termination callback.
        if (MVPhoneCommands.getSessions().size() == 1) {
            initContactInfo(getCurrentPhoneNumber());
        }

        initCallButtons();
        updateButtonsState();
        NotificationUtils.getInstance().removeRegisterState();
        if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView) {
            // Released before being acquired so that entering the screen again starts from a
            // released proximity lock.
            LockManager.releaseProximitySensorScreenLock();
            LockManager.acquireProximitySensorScreenLock();
        }

        // The call may already have ended while this screen was being built; closeCurrentScreen
        // still checks that no sessions remain before finishing.
        if (MVPhoneCommands.terminatedCallFlag) {
            closeCurrentScreen(this);
        }
        // Paired with the STOP_FOREGROUND intent sent from onDestroy.
        Intent startIntent = new Intent(this, CallForegroundService.class);
        startIntent.setAction("START_FOREGROUND");
        startService(startIntent);
        Log.d(TAG, "end of onCreate()");
    }

    /**
     * Closes the given screen when no call sessions remain. If the screen is off, the finish is
     * deferred until the activity resumes.
     */
    public static void closeCurrentScreen(BaseToolbarActivity activity) {
        // With any session left this does nothing, so it is safe to call after each termination
        // event.
        if (MVPhoneCommands.getSessions().isEmpty()) {
            NotificationUtils.getInstance().removeNotificationCall();
            RingManager.restoreMusic();
            LockManager.releaseActiveCallLock();
            Log.d(TAG, "closeCurrentScreen() - no active call - finish()");
            final PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                LockManager.releaseProximitySensorScreenLock();
                activity.finish();
            } else {
                // Picked up by onResume, which releases the proximity lock and finishes once the
                // user returns.
                activity.executeFinish = true;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Branch order matters: a pending incoming call is brought back first, then a deferred
        // finish is honoured, then a screen with no active call is closed unless the call came
        // from push mode.
        if (MVPhoneCommands.isIncomingCall() && IncomingCallActivity.active) {
            Log.d(TAG, "restart incoming call ");
            Intent intent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
            startActivity(intent);
        } else if (executeFinish) {
            LockManager.releaseProximitySensorScreenLock();
            finish();
        } else if (!MVPhoneCommands.isActiveCall() && !Prefs.getPushModeCallState()) {
            Log.i(TAG, "no active call in onresume");
            closeCurrentScreen(this);
        } else {
            if (PicoUtils.getStringBoolean(R.string.enable_proximity_sensor) && !useVideoView) {
                LockManager.acquireProximitySensorScreenLock();
            }
            updateAudioRoutes();
        }
    }

    /**
     * Handles the back key: closes the DTMF view if it is shown, otherwise moves the task to the back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; for any other key this returns false so the default
        // handling still runs.
        boolean handled = true;
        Log.d(TAG, "connected screen key down code: " + keyCode + " event: " + event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (dtmfVisible) {
                    if (dtmfButton != null) {
                        dtmfButton.setSelected(false);
                    }

                    if (useVideoView) {
                        final LinearLayout videoLayout = (LinearLayout) this.findViewById(R.id.video_layout);
                        videoLayout.setVisibility(View.VISIBLE);
                    }

                    closeDtmfView();
                    // Closing the DTMF pad restores the call layout, and for video calls the video
                    // area is made visible again first.
                    setCurrectLayout();
                } else {
                    moveTaskToBack(true);
                }
                break;
            default:
                handled = false;
        }
        return handled;

    }

    /**
     * Maps a 0..100 percentage onto the engine's signed volume range and stores the percentage
     * that the chosen level really represents. Example with range -10..10: span is 21, 50% gives
     * round(10.5)=11 minus 10 = level 1, stored as 52%; 100% gives 11, clamped to 10, stored as
     * 95%.
     */
    private int getAudioEngineVolumeIntFromPercentage(int volumeAsPercentage) throws Exception {
        IAudioEngineService service = AudioEngineConnection.getService();
        if (service == null) {
            Log.e(TAG, "cannot change volume, service is crashed");
            throw new Exception("cannot change volume");
        }
        try {
            int maxRange = service.getMaxVolume();
            int minRange = service.getMinVolume();
            // The span counts both ends of the range, hence the +1.
            double sumAll = Math.abs(maxRange) + Math.abs(minRange) + 1;
            int requestedLevel = (int) Math.round((volumeAsPercentage / 100.0) * sumAll) - Math.abs(minRange);
            if (requestedLevel < minRange) {
                requestedLevel = minRange;
            } else if (requestedLevel > maxRange) {
                requestedLevel = maxRange;
            }
            // Recomputed from the clamped level, so the stored value can differ from the requested
            // percentage.
            int percent = (int) (((Math.abs(minRange) + requestedLevel) / sumAll) * 100);

            Log.d(TAG, "change Audio Engine Volumee to: " + requestedLevel + " range (" + minRange + "..." + maxRange
                    + ") = " + percent + "%");
            Prefs.setInCallAudioEngineVolume(percent);
            return requestedLevel;

        } catch (RemoteException e) {
            // Binder failures are rethrown as a plain Exception, so callers see one failure type
            // whether the service is gone or the call failed.
            throw new Exception(e);
        }
    }

    /**
     * Returns true when a hang-up was attempted during an active call, even if hangup threw, since
     * the error is only logged. Returns false otherwise so the caller can fall back to default
     * handling.
     */
    boolean actionEndCall() {
        boolean handled;
        // hng up only if a call is active, not incoming.
        if (MVPhoneCommands.isActiveCall()) {
            Log.d(TAG, "KEYCODE_ENDCALL during active call - Hangup");
            try {
                hangup();
                NotificationUtils.getInstance().removeNotificationCall();
            } catch (Throwable e) {
                Log.e(TAG, "hangup error", e);
            }
            handled = true;
        } else {
            Log.d(TAG, "KEYCODE_ENDCAll and no incoming/active call - default action");
            handled = false;
        }
        return handled;
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "ondesttroy");
        closeQosErrorPopup();
        CallBackHandler.unregisterTerminatedCallCallBack(terminatedCallCallBack);
        AudioEngineConnection.unregisterChannelNotActiveCallback(channelNotActiveCallback);
        AudioRTPSession.unregisterChannelQualityOfServiceCallback(channelQualityOfServiceCallback);
        AcAudioManager.getInstance().unregisterAvailableAudioRoutesChangedCallback(availableAudioRoutesChanged);
        AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(currentAudioRouteChanged);
        CallBackHandler.unregisterConnectivityChangeCallback(connectivityChangeCallback);
        // The foreground service is stopped after the base teardown; the push-mode state is then
        // cleared in either case.
        super.onDestroy();
        NotificationUtils.getInstance().removeNotificationCall();
        Intent stopIntent = new Intent(this, CallForegroundService.class);
        stopIntent.setAction("STOP_FOREGROUND");
        startService(stopIntent);
        // For a call that arrived in push mode: if the app was not in the foreground it is marked
        // closed and restarted, otherwise push mode is switched off and login settings are
        // re-initialised in place.
        if (Prefs.getPushModeCallState()) {
            Prefs.setPushModeCallState(false);
            NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
            if (!Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND)) {
                Prefs.setAppOpen(false);
                PicoUtils.restartApplication(true);
            } else {
                Prefs.setPushMode(false);
                Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, false);
                LoginManager.initClrwSettings();
            }
        } else {
            NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
        }
    }

    private CallBackHandler.ConnectivityChangeCallback connectivityChangeCallback = new CallBackHandler.ConnectivityChangeCallback() {
        @Override
        public void onConnectivityChange(boolean networkConnected) {
            Log.d(TAG, "Connectivity change connected: " + networkConnected + " reset handover retries");
            CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();
            if (callQualitySettings != null) {
                // Setting the counter to minus the reset number delays handover after a network
                // change. Example: reset number 3 and retries 2 means the counter starts at -3 and
                // needs 5 consecutive poor reports.
                callHandoverRetries = 0 - callQualitySettings.getCallHandoverResetNr();
            }
        }
    };

    /**
     * A binder callback from the audio engine service; it arrives off the main thread, so all work
     * is posted to the handler and dropped if there is none.
     */
    private IQosCallback channelQualityOfServiceCallback = new IQosCallback.Stub() {

        @Override
        public void QoSReportWrapperCallback(final int channelIndex, final int QoSStatus, final int votingStatus) throws RemoteException {
            Log.d(TAG, "ConnectedActivity: QoSReportWrapperCallback: " + QoSStatus);
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "QOS " + QoSStatus);

                        boolean displayErrorMessage = false;

                        final CallQualitySettings callQualitySettings = CmsAttributeWrapper.getInstance().getCallQualitySettings();
                        if (callQualitySettings != null && callQualitySettings.isEnableCallQualitySettings()) {

                            // A report must be strictly below the configured threshold to count as
                            // poor. Example: threshold 3 means scores up to 2 count; -1 never
                            // counts.
                            int actualTreshhold = callQualitySettings.getTreshold() - 1;

                            if (QoSStatus != -1 && QoSStatus <= actualTreshhold) {
                                long nTimeNow = new Date().getTime();
                                long nMessageInterval = callQualitySettings.getMessageIntervalSec() * 1000;
                                // Throttles the warning. Example: with a 30-second interval and
                                // the last warning at time t, a poor report at t+20s updates the
                                // display but shows no popup.
                                if (Prefs.getLastQosErrorMessageTime() + nMessageInterval < nTimeNow) {
                                    Prefs.setLastQosErrorMessageTime(nTimeNow);
                                    displayErrorMessage = true;
                                }
                            }

                            // The quality indicator is refreshed on every report while quality
                            // settings are enabled, not only on poor ones.
                            if (cla != null) {
                                setQuality(QoSStatus);
                                setDetails();
                            }
                            if (displayErrorMessage) {
                                executeQosIndicationError();
                                showQosErrorPopup();
                            }
                        }

                        // Check call handover:
                        if (callQualitySettings != null) {
                            checkCallHandover(callQualitySettings, votingStatus);
                        }

                    }
                });
            }
        }
    };

    /**
     * Counts consecutive reports at or below the handover threshold. Any better report resets the
     * count to zero. This only happens during an active call when retries are configured above
     * zero.
     */
    public void checkCallHandover(CallQualitySettings callQualitySettings, int votingStatus) {
        Log.d(TAG, "callQualitySettings.getCallHandoverRetries(): " + callQualitySettings.getCallHandoverRetries());
        if (MVPhoneCommands.isActiveCall() && callQualitySettings.getCallHandoverRetries() > 0) {
            Log.d(TAG, "callQualitySettings.getCallHandoverThreshold():" + callQualitySettings.getCallHandoverThreshold());
            Log.d(TAG, "callHandoverRetries: " + callHandoverRetries);
            Log.d(TAG, "qosScore: " + votingStatus);

            if (votingStatus <= callQualitySettings.getCallHandoverThreshold()) {
                callHandoverRetries++;
            } else {
                callHandoverRetries = 0;
            }

            if (callHandoverRetries >= callQualitySettings.getCallHandoverRetries()) {
                // this option make sense only if we are now on wifi and can switch to cellular
                callHandoverRetries = 0;
                ConnectivityManager cm =
                        (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // network type 1 is wifi
                boolean isWifiEnabled = (NetworkUtils.getNetworkTypeAsInt(cm) == ConnectivityManager.TYPE_WIFI);
                Log.d(TAG, "Wifi enabled: " + isWifiEnabled);
                boolean isCellularNetworkEnabled = PhApp.isGSMServiceAvailable();
                Log.d(TAG, "GSM service enabled: " + isCellularNetworkEnabled);

                if (isWifiEnabled && isCellularNetworkEnabled) {
                    WifiManager wifi = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
                    // Turning Wi-Fi off leaves the call to continue over the cellular network.
                    wifi.setWifiEnabled(false);
                }
            }
        }
    }

    AudioEngineConnection.ChannelNotActiveCallback channelNotActiveCallback = new AudioEngineConnection.ChannelNotActiveCallback() {
        @Override
        public void channelNotActive(final int index) {
            Log.d(TAG, "Broken channel in call activity, on channel:" + index);
            // Both flags are set before posting, so they are recorded even when no handler exists
            // to show the error.
            MVPhoneCommands.channelNotActiveFlag = true;
            MVPhoneCommands.isSipAlgNetwork = true;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error dialog is offered only while registered; its action ends the
                        // call through actionEndCall.
                        if (MVPhoneCommands.isRegistered()) {
                            ErrorHandler.handleCallConnectionError(ConnectedActivity.this, new ErrorHandler.ExecuteFunction() {
                                @Override
                                public void execute() {
                                    actionEndCall();
                                }
                            });
                        }

                    }
                });
            }
        }
    };

    CallBackHandler.TerminatedCallCallBack terminatedCallCallBack = new CallBackHandler.TerminatedCallCallBack() {
        @Override
        public void terminatedCall(final SipResponse response, final int reason) {
            Log.i(TAG, "terminatedCallCallBack");
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no sessions left the screen is marked ended and its input disabled
                        // before closing. Otherwise details, options and contact info are
                        // refreshed for the session that is still active.
                        if (MVPhoneCommands.getSessions().isEmpty()) {
                            setCallState(ScreenType.ENDED);
                            dialNumbersLayoutEnable = false;
                            buttonClickEnalbed = false;
                            closeCurrentScreen(ConnectedActivity.this);
                        } else {
                            setDetails();
                            getOptionIcon();
                            String activeSessionID = MVPhoneCommands.getActiveSessionID();
                            if (activeSessionID != null) {
                                updateContactInfo(activeSessionID);
                            }
                            // Marks the remaining call to be added to the call log.
                            PhApp.addCurrentCallToDB = true;
                        }
                    }
                });
            }
        }
    };

    private void executeQosIndicationError() {
        if (Prefs.getDeviceRingState() == RingManager.DeviceRingState.RING_ENABLED) {
            // The poor-quality sound plays only when ringing is enabled; the 40 ms vibration below
            // depends separately on the vibrate setting.
            RingManager.startRingingMP("poor_call_quality.wav", false,
                    AcAudioManager.getInstance().getOutOfCallSpeakerState());
        }
        if (Prefs.getDeviceVibrateState() == RingManager.DeviceVibrateState.VIBRATE_ENABLED) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(40);
        }
    }

    private void showQosErrorPopup() {

        // At most one warning dialog exists at a time; later poor reports while it is open do not
        // create another.
        if (popupDialog == null) {
            DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    closeQosErrorPopup();
                    long nTimeNow = new Date().getTime();
                    // Confirming also resets the throttle time, so the next warning interval
                    // counts from dismissal rather than from when it was shown.
                    Prefs.setLastQosErrorMessageTime(nTimeNow);
                }
            };

            String title = getString(R.string.low_quality_popup_title);
            String msg = getString(R.string.low_quality_popup_msg);
            String button = getString(R.string.low_quality_popup_ok);
            popupDialog = GUIUtils.createAlertDialog(this, title, msg, okButton, button, null, null,
                    getPopUpErrorIcon());

        }
    }

    private void closeQosErrorPopup() {
        if (popupDialog != null) {
            // Cleared to null so a later poor report can build a fresh dialog; onDestroy calls
            // this so no dialog outlives the activity.
            popupDialog.cancel();
            popupDialog = null;
        }
    }


    /**
     * Receives proximity readings and only logs them, reporting call buttons as disabled whenever
     * the sensor reads CLOSE.
     */
    class ProximityChange implements ProximitySensor.ProximityChangeListener {

        @Override
        public void onProximityChanged(ProximitySensor.SensorValue proximity, float sensorValue) {
            Log.d(TAG, "proximity=" + sensorValue + " buttons disabled = "
                    + (proximity == ProximitySensor.SensorValue.CLOSE));
        }

        private void setEnableCallButtons(boolean enable) {
            // Keeps the dial pad flag and the button-click flag in step.
            dialNumbersLayoutEnable = enable;
            buttonClickEnalbed = enable;
        }
    }

    /**
     * Reacts only to Bluetooth device-found broadcasts and logs whether Bluetooth is available;
     * other actions are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (Bluetooth.isAvailable()) {
                    Log.d(TAG, "Bluetooth available");
                } else {
                    Log.d(TAG, "Bluetooth unavailable");
                }
            }
        }
    };

}
