/*
 * Lets the user choose which networks the app may connect over, using three switches: automatic,
 * WiFi and 3G. Each switch change is turned into one LocalConnectionPolicy by getCBState. The
 * switches are then redrawn to match by updateCBState, and the policy is saved. Depending on the
 * result, the app logs in, restarts or logs out. The updatingCB flag stops the listener from
 * reacting to the switch changes made by updateCBState itself.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ACSwitch;

/**
 * Activity to handle network settings
 */
public class NetworkSettingsActivity extends BaseToolbarActivity {
	static String TAG = NetworkSettingsActivity.class.getSimpleName();
	
	/**
	 * Used only when no switch is left on, to pick the other network. It starts as BOTH_NETWORKS
	 * and is changed only by the listener.
	 */
	private LocalConnectionPolicy lastLocalConnectionPolicy = LocalConnectionPolicy.BOTH_NETWORKS;
	
	private ACSwitch automaticCB;
	private ACSwitch selectionWifiCB;
	private ACSwitch selection3GCB;
	/**
	 * True while updateCBState sets switches, so the shared listener ignores those changes.
	 */
	private boolean updatingCB;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_settings);
		initGUI();
	}
	
	private void initGUI() {
		automaticCB = (ACSwitch) findViewById(R.id.network_settings_automatic_cb);
		selectionWifiCB = (ACSwitch) findViewById(R.id.network_settings_selection_wifi_cb);
		selection3GCB = (ACSwitch) findViewById(R.id.network_settings_selection_3g_cb);
		
		// One listener serves all three switches; it rebuilds the policy from all of them rather
		// than from the switch that changed.
		CompoundButton.OnCheckedChangeListener checkListner = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (updatingCB) {
					return;
				}
				final LocalConnectionPolicy localConnectionPolicy = getCBState();
				lastLocalConnectionPolicy = localConnectionPolicy;
				// Setting switches here does not fire this listener again.
				updateCBState(localConnectionPolicy);
				
				// The flag is set before the new policy is saved.
				Prefs2.setBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG, true);
				Prefs.setLocalConnectionPolicy(localConnectionPolicy);
				// If the new policy allows a connection, an offline login restarts the app, and
				// any other login method logs in again.
				if (ConnectionManager.checkLocalConnectionPolicy(localConnectionPolicy)) {
					if (LoginManager.loginMethod == LoginMethod.OFFLINE_LOGIN) {
						Prefs.setAppOpen(false);
						PicoUtils.restartApplication();
					}
					else {
						// Phone engine calls run on new threads so the UI thread does not block.
						new Thread(new Runnable() {
							public void run() {
								MVPhoneCommands.login();
							}
						}).start();
					}
				} else {
					// Policy forbids connecting now: report logged out, clear the registered state
					// and log out.
					new Thread(new Runnable() {
						public void run() {
							MVPhoneCommands.loginStateChanged(0,0);
							MVPhoneCommands.setRegisteredState(false);
							MVPhoneCommands.logout();
						}
					}).start();
				}
				lastLocalConnectionPolicy = localConnectionPolicy;
			}
		};
		automaticCB.setOnCheckedChangeListener(checkListner);
		selectionWifiCB.setOnCheckedChangeListener(checkListner);
		selection3GCB.setOnCheckedChangeListener(checkListner);
		
		// A stored NONE is replaced by AUTOMATIC before the switches are first drawn.
		if(Prefs.getLocalConnectionPolicy() == ConnectionManager.LocalConnectionPolicy.NONE) {
			Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.AUTOMATIC);
		}
		
		// The listener is already attached, but updatingCB makes it ignore this initial drawing.
		updateCBState(Prefs.getLocalConnectionPolicy());
		
		LinearLayout csLayout = (LinearLayout) findViewById(R.id.network_settings_content_sharing);
		if(CSUtils.CSEnable()) {
			csLayout.setVisibility(View.GONE);
		} else {
			csLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Puts the switches into the one state that matches the policy; the flag stays set for the
	 * whole switch, and any other policy changes nothing.
	 */
	private void updateCBState(ConnectionManager.LocalConnectionPolicy localConnectionPolicy) {
		updatingCB = true;
		switch (localConnectionPolicy) {
		// Automatic leaves WiFi and 3G off and greyed out, so they cannot be picked together with
		// it.
		case AUTOMATIC:
			automaticCB.setChecked(true);
			
			// Disable other check boxes
			selectionWifiCB.setChecked(false);
			selectionWifiCB.setEnabled(false);
			selection3GCB.setChecked(false);
			selection3GCB.setEnabled(false);
			break;
		case BOTH_NETWORKS:
			automaticCB.setChecked(false);
			
			// Both networks checked and enabled
			selectionWifiCB.setChecked(true);
			selectionWifiCB.setEnabled(true);
			selection3GCB.setChecked(true);
			selection3GCB.setEnabled(true);
			break;
		case WIFI_ONLY:
			automaticCB.setChecked(false);
			
			// WiFi is required
			selectionWifiCB.setChecked(true);
			selectionWifiCB.setEnabled(true);
			selection3GCB.setChecked(false);
			selection3GCB.setEnabled(true);
			
			break;
		case THIRD_GENARATION_ONLY:
			
			automaticCB.setChecked(false);
			
			// 3G is required
			selectionWifiCB.setChecked(false);
			selectionWifiCB.setEnabled(true);
			selection3GCB.setChecked(true);
			selection3GCB.setEnabled(true);
			break;
		default:
			break;
		}
		updatingCB = false;
	}
	
	/**
	 * Priority: automatic, then both networks, then WiFi, then 3G. For example, in WIFI_ONLY,
	 * turning WiFi off leaves nothing checked, so the last policy WIFI_ONLY yields
	 * THIRD_GENARATION_ONLY. Turning automatic off also leaves nothing checked, and with a last
	 * policy of AUTOMATIC the default gives BOTH_NETWORKS.
	 */
	private LocalConnectionPolicy getCBState() {
		LocalConnectionPolicy localConnectionPolicy = LocalConnectionPolicy.BOTH_NETWORKS;
		if (automaticCB.isChecked()) {
			localConnectionPolicy = LocalConnectionPolicy.AUTOMATIC;
		} else if (selectionWifiCB.isChecked() && selection3GCB.isChecked()) {
			localConnectionPolicy = LocalConnectionPolicy.BOTH_NETWORKS;
		} else if (selectionWifiCB.isChecked()) {
			localConnectionPolicy = LocalConnectionPolicy.WIFI_ONLY;
		} else if (selection3GCB.isChecked()) {
			localConnectionPolicy = LocalConnectionPolicy.THIRD_GENARATION_ONLY;
		}
		else {
			// Nothing checked: switch to the network that was not selected before
			switch (lastLocalConnectionPolicy) {
			case WIFI_ONLY:
				localConnectionPolicy = LocalConnectionPolicy.THIRD_GENARATION_ONLY;
				break;
			case THIRD_GENARATION_ONLY:
				localConnectionPolicy = LocalConnectionPolicy.WIFI_ONLY;
				break;
			default:
				localConnectionPolicy = LocalConnectionPolicy.BOTH_NETWORKS;
				break;
			}
		}
		return localConnectionPolicy;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back finishes the activity explicitly and then still passes the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
