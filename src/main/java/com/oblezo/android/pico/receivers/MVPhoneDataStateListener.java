/*
 * Keeps one listener for data connection state changes; each change refreshes the login state in
 * the GUI and the registration state shown in notifications. The TelephonyManager is fetched once,
 * when getInstance first creates the instance, and is shared with the static network type check.
 * Because of this, is3gLowQuality returns false until getInstance has been called.
 */
package com.oblezo.android.pico.receivers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

/**
 * Listens for data connection state changes and refreshes the registration state.
 */
public class MVPhoneDataStateListener extends PhoneStateListener
{
	private static final String TAG = "MVPhoneDataStateListener";
	
	private static MVPhoneDataStateListener instance;
	
	private static TelephonyManager mTelephonyManager;
	
	/**
	 * Guards startListen so repeated calls register with TelephonyManager only once; stopListen
	 * clears it unconditionally.
	 */
	private boolean isListening;
	
	private MVPhoneDataStateListener() {
	}

	public static MVPhoneDataStateListener getInstance() {
		if (instance == null) {
			instance = new MVPhoneDataStateListener();
			mTelephonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		return instance;
	}

	public void startListen() {
		if (!isListening) {
			isListening = true;
			Log.d(TAG, "startListen");
			mTelephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}
	}

	public void stopListen() {
		isListening = false;
		Log.d(TAG, "stopListen");
		// LISTEN_NONE removes every event registration for this listener.
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);
		
		CallBackHandler.loginStateChangedGUI();
		NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
	}
	
	/**
	 * Classifies the current network type: GPRS, EDGE, CDMA, 1xRTT and iDEN count as low quality,
	 * while UMTS through LTE, eHRPD and HSPA+ do not. For example, an EDGE network gives true and
	 * an HSPA network gives false.
	 */
	public static boolean is3gLowQuality() {
		if (mTelephonyManager != null) {
			switch (mTelephonyManager.getNetworkType()) {
			    case TelephonyManager.NETWORK_TYPE_GPRS:
			    case TelephonyManager.NETWORK_TYPE_EDGE:
			    case TelephonyManager.NETWORK_TYPE_CDMA:
			    case TelephonyManager.NETWORK_TYPE_1xRTT:
			    case TelephonyManager.NETWORK_TYPE_IDEN:
					return true;
				
			    case TelephonyManager.NETWORK_TYPE_UMTS:
			    case TelephonyManager.NETWORK_TYPE_EVDO_0:
			    case TelephonyManager.NETWORK_TYPE_EVDO_A:
			    case TelephonyManager.NETWORK_TYPE_HSDPA:
			    case TelephonyManager.NETWORK_TYPE_HSUPA:
			    case TelephonyManager.NETWORK_TYPE_HSPA:
			    case TelephonyManager.NETWORK_TYPE_EVDO_B:
			    case TelephonyManager.NETWORK_TYPE_LTE:
			    case TelephonyManager.NETWORK_TYPE_EHRPD:
			    case TelephonyManager.NETWORK_TYPE_HSPAP:
					return false;

				// unknown network types are treated as low quality
				default:
					return true;
			}
		}
		
		return false;
	}
}
