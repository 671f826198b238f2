/*
 * Describes one network path: its type, a local IP address and two DNS servers. get asks
 * getNetConfig for Wi-Fi first and falls back to mobile data only when the Wi-Fi result is empty.
 * getNetConfig reads DNS servers from system properties, substitutes fixed fallback resolvers when
 * both are missing, and builds one entry per local address family found, in the preferred order.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NetConfig {
	static final String TAG = "MVNetConfig";

	InetAddress localIP = null;
	InetAddress dns1 = null;
	InetAddress dns2 = null;
	private final Type type;


	/**
	 * Package-private form with type NONE and all addresses null, which toString reports as no
	 * network.
	 */
	NetConfig() {
		type = Type.NONE;
	} 

	public NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
		this.type = type;
		this.localIP = localIP;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}



	public enum Type {
		NONE("None"), WIFI("WiFi"),  MOBILE("3G"), WIMAX("WiMax"), BLUETOOTH("Bluetooth");

		private String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	};

	@Override
	public boolean equals(Object obj) {
		// Type must match and each address must be null on both sides or equal: a null localIP
		// against a non-null one fails the second clause, and the reverse fails the fifth through
		// equals.
		if (obj instanceof NetConfig) {
			NetConfig cmp = (NetConfig) obj;
			return type == cmp.type &&
					(localIP != null || cmp.localIP == null) &&
					(dns1 != null || cmp.dns1 == null) &&
					(dns2 != null || cmp.dns2 == null) &&
					(localIP == null || localIP.equals(cmp.localIP)) &&
					(dns1 == null || dns1.equals(cmp.dns1)) &&
					(dns2 == null || dns2.equals(cmp.dns2));
		}
		return false;
	}

	public Type getType() {
		return type;
	}


	public InetAddress getLocalIP() {
		return localIP;
	}

	public InetAddress getDNS1() {
		return dns1;
	}

	public InetAddress getDNS2() {
		return dns2;
	}

	@Override
	public String toString() {
		if (type == Type.NONE) {
			return "No network";
		} else {
			// Uses the enum constant name, such as MOBILE, not the display label from getName.
			return type.name() + " ip=" + localIP + " dns1=" + dns1 + " dns2=" + dns2;
		}
	}

	public static ArrayList<NetConfig> get(boolean preferIPv6) {
		ArrayList<NetConfig> list = new ArrayList<NetConfig>();

		list = getNetConfig(true, preferIPv6);
		if (list.isEmpty()) {
			list = getNetConfig(false, preferIPv6);
		}
		return list;
	}



	public static ArrayList<NetConfig> getNetConfig(boolean force_wifi, boolean preferIPv6) {
		ArrayList<NetConfig> list = new ArrayList<NetConfig>();
		InetAddress dns1 = null;
		InetAddress dns2 = null;
		try {
			String sdns1  = NetworkUtils.getSystemProp("net.dns1");
			String sdns2  = NetworkUtils.getSystemProp("net.dns2");
			Log.d(TAG, "getprop net.dns1=" + sdns1 + " net.dns2=" + sdns2);
			if (sdns1 != null && sdns1.length() > 0) {
				dns1 = InetAddress.getByName(sdns1);
			}
			if (sdns2 != null && sdns2.length() > 0) {
				dns2 = InetAddress.getByName(sdns2);
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot get system 3G dns", e);
		}

		try {
			// Only when both properties give nothing; if just one is present, the other server
			// stays null.
			if (dns1 == null && dns2 == null) {
				Log.w(TAG, "cannot get DNS from system property, so use opendns instead");
				dns1 = InetAddress.getByName("208.67.222.222");
				dns2 = InetAddress.getByName("208.67.220.220");
			}
		} catch (UnknownHostException e) {
			Log.e(TAG, "cannot resolve", e);
			// An empty list here makes get move on to the mobile-data query when this was the
			// Wi-Fi one.
			return list;
		}

		Type type = Type.NONE;

		// The type follows only the requested interface, not what NetworkUtils actually finds.
		if (force_wifi) {
			Log.d(TAG, "Netconfig for WIFI");
			type = Type.WIFI; 
		} else {
			Log.d(TAG, "Netconfig for mobile data");
			type = Type.MOBILE; 
		}

		Log.d(TAG, "IPv6 preferred = " + preferIPv6);
		InetAddress v6localIP = NetworkUtils.getLocalIPAddress(force_wifi, true);
		InetAddress v4localIP = NetworkUtils.getLocalIPAddress(force_wifi, false);
		
		// The list holds zero, one or two entries sharing type and DNS; with preferIPv6 and both
		// families present, index 0 is the IPv6 address.
		if ((v6localIP == null) && (v4localIP == null))
		{
			Log.e(TAG, "cannot get local IP");			
		} 
		else if (preferIPv6) {
			
			if (v6localIP != null) {
				Log.d(TAG, "localIP = IPv6");
				list.add(new NetConfig(type, v6localIP, dns1, dns2));
			}
			
			if (v4localIP != null) {
				Log.d(TAG, "localIP = IPv4");
				list.add(new NetConfig(type, v4localIP, dns1, dns2));
			}
		} else {
			
			if (v4localIP != null) {
				Log.d(TAG, "localIP = IPv4");
				list.add(new NetConfig(type, v4localIP, dns1, dns2));
			}
			
			if (v6localIP != null) {
				Log.d(TAG, "localIP = IPv6");
				list.add(new NetConfig(type, v6localIP, dns1, dns2));
			}
		}
		return list;
	}
	
	/**
	 * Requires AndroidAdapter.init to have run; the value comes from the current Wi-Fi connection
	 * info.
	 */
	public static String getWifitMacAddress() {
		WifiManager wifiMan = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
}
