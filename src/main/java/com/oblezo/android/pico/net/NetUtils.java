package com.oblezo.android.pico.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.List;

/**
 * Wi-Fi helpers.
 */
public class NetUtils {
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	/**
	 * The saved configuration of the Wi-Fi network the device is connected to, or null.
	 */
	public static WifiConfiguration getCurrentWifiConfiguration() {
		WifiManager wifiManager = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return null;
		WifiInfo info = wifiManager.getConnectionInfo();
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		if (info == null || configurations == null)
			return null;
		for (WifiConfiguration configuration : configurations) {
			// Matches the connection to its saved entry by network id.
			if (configuration.networkId == info.getNetworkId())
				return configuration;
		}
		return null;
	}

	/**
	 * The network's security: SECURITY_NONE (open), WEP, PSK or EAP.
	 */
	public static int getSecurity(WifiConfiguration config) {
		// Checked in order PSK, then EAP (WPA-EAP or 802.1X), so a configuration allowing both
		// counts as PSK.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			return SECURITY_PSK;
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			return SECURITY_EAP;
		// With no WPA key management, the first WEP key slot alone decides between WEP and open.
		return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}
}
