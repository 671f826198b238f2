/*
 * Processes push messages that WakefulIntentService delivers and decides whether a push call is
 * taken. The "message" extra is parsed into a CmpnsMessage. When the app is open, the message is
 * first offered to handleCmpnsMessage in foreground mode. Unless foreground push is enabled, the
 * call id is queued in PushCallHandler and processing stops. Otherwise the message is offered
 * again in background mode, and if unhandled it reaches handleCallMessage only after checks on the
 * GSM call state, disabled mode and push mode.
 */
package com.oblezo.android.pico.c2dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.Date;

public class C2dmIntentService extends WakefulIntentService {

	final static String TAG = "C2dmIntentService"; 
	
	public C2dmIntentService() {
		super("C2dmIntentService");
	}

	/**
	 * called by WakefulIntentService when an intent arrives
	 * 
	 * @param intent
	 *            intent that arrived
	 */
	@Override
	public void doWakefulWork(Intent intent) {
		Log.d(TAG, "doWakefulWork + intent " + intent );
		startApplication(intent);

	}
	
	/**
	 * TargetApi only covers isDeviceIdleMode; the SDK_INT check below keeps that call off pre-M
	 * devices.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void startApplication(Intent intent) {
		CmpnsMessage cmpnsMessage = CmpnsMessageHandler.getCmpnsMessage(intent
				.getStringExtra("message"));

		if (cmpnsMessage == null) {
			Log.d(TAG, "cmpnsMessage is null");
			return;
		}
		boolean isForegroundPushEnabled = PicoUtils.getStringBoolean(
				R.string.enable_foreground_push);

		boolean isAppOpen = Prefs.isAppOpen(); 

		if(isAppOpen) {
			if(!CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, true, intent)) {
				Log.d(TAG, "dont do anything in xmpp push");
			}
			
			if (!isForegroundPushEnabled) {
				Log.d(TAG, "app is open don't use the message1");
				
				// Stays false before Android M, where Doze does not exist.
				boolean isDeviceIdleMode = false;
				if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
					PowerManager powerManager = (PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
					isDeviceIdleMode = powerManager.isDeviceIdleMode();
				}
				Log.i(TAG, "Received message: isDeviceIdleMode: " + isDeviceIdleMode);
				
				// With enable_push_when_not_registered off, the call is always queued and
				// processing ends here. With it on, processing ends only when registered and not
				// dozing, so an unregistered or idle app falls through to full call handling.
				if (!PicoUtils.getStringBoolean(R.string.enable_push_when_not_registered) || (MVPhoneCommands.isRegistered() && !isDeviceIdleMode)) {
					String callId = cmpnsMessage.getAttribute("callId");	
					PushCallHandler.addCall(callId);
					Log.d(TAG, "app is open don't use the message2");
					return;
				} else {
					Log.d(TAG, "app is open but push when not registered is enabled");
				}
			} 
		} 

		if (isAppOpen || Prefs.isPushServiceEnabled()) {
			if(!CmpnsMessageHandler.handleCmpnsMessage(cmpnsMessage, false, intent)) {
				Log.d(TAG, "dont do anything in xmpp push");
				
				// Any non-idle cellular call state, ringing or off-hook, drops the push call.
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				int state = tm.getCallState();
				if(state != TelephonyManager.CALL_STATE_IDLE) {
					Log.d(TAG, "GSM call is active ignore push call");
					return;
				}
				
				// don't take incoming calls in disabled mode
				if(!Prefs.getEnableApllicationOnModeChange()) {
					Log.d(TAG, "the clinet is in disabled mode ignore push call");
					return;
				}

				
				// A saved timestamp at or before now means a push mode is already running, and the
				// message is dropped. A later timestamp clears both push flags and the call is
				// handled.
				if(Prefs.getPushMode()) {
					C2dmCallParams pushModeCallParams = Prefs.getPushModeCallParams();
					if(pushModeCallParams.getTimestamp() <= new Date().getTime()) {
						//dont enter the call handling as were alredy in a push mode
						Log.d(TAG, "already in a push mode");
						return;
					} else {
						Prefs.setPushMode(false);
						Prefs.setPushModeCallState(false);
					}
				}
				CmpnsMessageHandler.handleCallMessage(intent, cmpnsMessage);
			}
		} else {
			Log.d(TAG, "push service disabled don't use the message");
		}
	}
}
