/*
 * Static helpers that answer connectivity questions on Android: local IP addresses from the
 * interface list, operator and Wi-Fi names from the telephony and Wi-Fi services, and whether and
 * how the device is connected. isNetworkConnected and getNetworkTypeAsInt are the core that
 * getNetworkType, isConnectedToNetwork and returnNetworkName build on; both look at the mobile and
 * Wi-Fi entries before falling back to the active network. A static connected flag, set from
 * outside through setConnectionStateFromIntent, lets isNetworkConnected skip the system query
 * while it is true. One shared Wi-Fi lock is created lazily and guarded by the class monitor in
 * acquireWifiLock and releaseWifiLock.
 */
package com.oblezo.mvutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public abstract class NetworkUtils {

	private static final String TAG = "MVNetworkUtils";
	/**
	 * Shared by all callers; null until the first acquireWifiLock, and set back to null after a
	 * release so the next acquire creates a fresh lock.
	 */
	private static WifiManager.WifiLock wifilock;

	public enum ConnectionState {
		WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
	}

	/**
	 * Written only through setConnectionStateFromIntent; while true, isNetworkConnected returns
	 * true without querying the ConnectivityManager.
	 */
	private static boolean connected;

	/**
	 * Unpacks an int whose lowest byte is the first octet, because b[0] takes the low byte.
	 * Example: 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is 192.168.0.1. Zero yields null,
	 * and so does a failed lookup, since that exception is swallowed.
	 */
	public static InetAddress intToIP(int addr) {
		InetAddress address = null;

		if (addr != 0) {
			byte[] b = new byte[4];
			b[3] = (byte) (addr >> 24);
			b[2] = (byte) (addr >> 16);
			b[1] = (byte) (addr >> 8);
			b[0] = (byte) addr;
			try {
				address = InetAddress.getByAddress(b);
			} catch (UnknownHostException e) {
			}
		}

		return address;
	}

	/**
	 * Get IP address from first non-localhost, non-usb interface
	 * 
	 * @param wifi
	 *            , if true, find only from wifi, otherwise from all interfaces
	 * @param ipv6
	 *            , if true, find only global unicast IPv6 addresses, otherwise IPv4
	 * @return address or null
	 */
	public static InetAddress getLocalIPAddress(boolean wifi, boolean ipv6) {
		// Interfaces are walked in the order the platform enumerates them. The first address that
		// passes the Wi-Fi name filter, the family filter, the loopback check and, for IPv6, the
		// global unicast check wins and ends both loops.
		InetAddress local = null;
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface networkInterface = en.nextElement();
				if (wifi) {
					// Wi-Fi is recognised only by an interface name starting with wlan, so in this
					// mode interfaces with other names are never searched.
					if (!networkInterface.getName().startsWith("wlan")) {
						// not wifi interface, skip
						com.oblezo.mvutil.Log.d(TAG,
								"Skipping networkinterface: "
										+ networkInterface.getName()
										+ " since it is not wifi");
						continue;
					}
				}

				// skip usb networks
				if (networkInterface.getName().startsWith("usb")) {
					continue;
				}

				Enumeration<InetAddress> enumIpAddr = networkInterface
						.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (ipv6) {
						if (inetAddress instanceof Inet4Address)
							continue;
					} else {
						if (inetAddress instanceof Inet6Address)
							continue;
					}

					if (inetAddress.isLoopbackAddress())
						continue;

					// skip address if not global unicast
					if (ipv6 && !isIPv6GlobalUnicast(inetAddress))
						continue;

					local = inetAddress;
					break;
				}

				// Leaves the outer loop as soon as the inner loop has found an address, so later
				// interfaces are not scanned.
				if (local != null)
					break;
			}
		} catch (Exception e) {
			// Any exception while enumerating is logged, and the search ends with whatever address
			// was found up to that point.
			com.oblezo.mvutil.Log.e(TAG, e.toString());
		}
		if (local != null) {
			if (local instanceof Inet6Address) {
				try {
					// Rebuilds the IPv6 address from its 16 raw bytes. The result carries none of
					// the scope or interface of the enumerated address. On failure the original
					// address is kept.
					local = InetAddress.getByAddress(local.getAddress());
				} catch (Exception e) {
					com.oblezo.mvutil.Log.d(TAG, "oops: " + e.getMessage());
				}
			}
		}
		return local;
	}

	/*
	 * Return true if the passed in IP address is a IPv6 global unicast address
	 */
	public static boolean isIPv6GlobalUnicast(InetAddress addr) {
		// The first byte is sign-extended before the shift, so a byte of 0x80 or above gives a
		// large value rather than 4 to 7. Only first bytes 0x20 to 0x3F pass; for example, 0x20
		// >>> 5 = 1.
		byte[] ip = addr.getAddress();

		// only IPv6
		if (ip.length != 16)
			return false;

		// global unicast is 001 in the first three bits
		if (((ip[0] >>> 5) != 1))
			return false;

		return true;
	}

	/**
	 * Reads an Android system property by reflection on the platform's hidden SystemProperties
	 * class. Its get method is static, so invoke ignores the receiver. Every reflective failure is
	 * thrown to the caller.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String getSystemProp(String name)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Class c = Class.forName("android.os.SystemProperties");
		Method m = c.getMethod("get", String.class);
		return (String) m.invoke(c, name);
	}

	/**
	 * Reads a property by running the getprop command and returning the first line of its output,
	 * or null when the command prints nothing. The reader is closed in finally, and an IOException
	 * from launching or reading goes to the caller.
	 */
	public static String getSystemProp2(String name) throws IOException {

		String ret = null;
		BufferedReader input = null;
		try {
			java.lang.Process p = Runtime.getRuntime().exec("getprop " + name);
			input = new BufferedReader(
					new InputStreamReader(p.getInputStream()), 8192);
			ret = input.readLine();
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Returns current network operator info
	 * 
	 * @param context
	 * @return operator code, or empty string if unknown
	 */
	public static String getNetworkOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String netop = "";
		// A missing TelephonyManager and a null reply both end as an empty string, so callers
		// never get null.
		if (tm != null) {
			netop = tm.getNetworkOperator();
			if (netop == null)
				netop = "";
		}

		return netop;
	}

	/**
	 * Returns current network operator name
	 * 
	 * @param context
	 * @return operator name, or empty string if unknown
	 */
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String opName = "";
		// As with the operator code, both a missing manager and a null name collapse to an empty
		// string.
		if (tm != null) {
			opName = tm.getNetworkOperatorName();
			if (opName == null)
				opName = "";
		}

		return opName;
	}

	/**
	 * Returns true/false if connected to network, false if no connection
	 * 
	 * @param context
	 * @return true if connected to network, otherwise false
	 */
	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Goes through isNetworkConnected, so the static connected flag alone can make this true.
		return isNetworkConnected(conMan);
	}

	/*
	 * Create wifilock if needed and acquire it
	 */
	public static synchronized void acquireWifiLock(Context context) {
		// Runs under the class lock, so concurrent callers create at most one lock, and a lock
		// that is already held is not acquired again.
		if (wifilock == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			wifilock = wm.createWifiLock("wifilock");
		}

		if (!wifilock.isHeld()) {
			com.oblezo.mvutil.Log.d(TAG, "acquiring Wifi lock");
			wifilock.acquire();
		}
	}

	/*
	 * Release wifi lock
	 */
	public static synchronized void releaseWifiLock() {
		if (wifilock != null) {
			if (wifilock.isHeld()) {
				com.oblezo.mvutil.Log.d(TAG, "Releasing Wifi lock");
				wifilock.release();
				// The field is cleared only when a held lock was released. An unheld lock object
				// stays in place and is reused by the next acquire.
				wifilock = null;
			}
		}
	}

	public static String getWifiSsid(Context ctx){
		
           WifiManager wifiMan =
            (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiMan.getConnectionInfo();
      
      String name = "";

               // A network id of -1 means no configured network is connected, so the empty string
               // is returned instead of an SSID.
               if (wifiInfo.getNetworkId() != -1) {
                   name = wifiInfo.getSSID();
               }
           
           return name;
	}
	
	/*
	 * Returns network name
	 */
	public static String returnNetworkName(Context context) {
		return returnNetworkName(context, true);
	}

	/**
	 * Picks the name source from getNetworkTypeAsInt: the SSID for Wi-Fi, the operator name for
	 * mobile, and an empty string for any other type or for -1. With limit set, the name is passed
	 * through GUIUtils.fixStringFormat with 10.
	 */
	public static String returnNetworkName(Context context, boolean limit) {
		String networkName = "";
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {

			int type = getNetworkTypeAsInt(connectivityManager);

			if (type == ConnectivityManager.TYPE_WIFI) {

				networkName = getWifiSsid(context);
				
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				networkName = getNetworkOperatorName(context);
			}

			if (limit)
				networkName = GUIUtils.fixStringFormat(networkName, 10);
		}
		return networkName;
	}

	/*
	 * Returns true if wifi or mobile network is available
	 */
	public static boolean isNetworkWorking(Context context) {
		boolean working = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Checks availability rather than connection, and Wi-Fi before mobile; either type
			// being available is enough to return true.
			if (wifi != null && wifi.isAvailable()) {
				working = true;
			} else if (mobile != null && mobile.isAvailable()) {
				working = true;
			}
		}
		return working;
	}

	/*
	 * Returns the type of network enum
	 */
	public static ConnectionState getNetworkType(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return getNetworkType(conMan);
	}

	public static ConnectionState getNetworkType(ConnectivityManager conMan) {
		try {

			if (isNetworkConnected(conMan)) {
				// A type is only mapped once isNetworkConnected agrees. Any other type, such as -1
				// or an active network that is neither Wi-Fi nor mobile, maps to NO_CONNECTION, as
				// does any thrown error.
				switch (getNetworkTypeAsInt(conMan)) {
				case ConnectivityManager.TYPE_WIFI:
					return ConnectionState.WIFI_NETWORK;
				case ConnectivityManager.TYPE_MOBILE:
					return ConnectionState.MOBILE_NETWORK;
				default:
					return ConnectionState.NO_CONNECTION;
				}
			}
		} catch (Throwable e) {
			Log.d("aaa", "getNetworkType error");
		}

		return ConnectionState.NO_CONNECTION;
	}

	/**
	 * Stores the state supplied by the caller. True short-circuits isNetworkConnected until false
	 * is stored again.
	 */
	public static void setConnectionStateFromIntent(boolean con) {
		connected = con;
	}

	public static boolean isNetworkConnected(ConnectivityManager conMan) {
		// Starts as true so that the fast path returns true when the static flag is set.
		boolean connected = true;

		if (NetworkUtils.connected) {
			Log.d("aaa", "network intent state true");
		} else {
			// Any error from the manager is swallowed and treated the same as no connection.
			try {

				if (conMan != null) {

					NetworkInfo WiFiInfo = conMan
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo mobileInfo = conMan
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

					// Mobile is checked before WiFi here; either one connecting counts as
					// connected.
					if (mobileInfo != null) {
						if (mobileInfo.isConnected()
								|| mobileInfo.isConnectedOrConnecting()) {
							Log.d("aaa", "mobileInfo");
							return true;
						}
					}

					if (WiFiInfo != null) {
						if (WiFiInfo.isConnected()
								|| WiFiInfo.isConnectedOrConnecting()) {
							Log.d("aaa", "WiFiInfo");
							return true;
						}
					}

					// Reached only when neither the mobile nor the Wi-Fi entry is connected or
					// connecting.
					NetworkInfo info = conMan.getActiveNetworkInfo();

					if (info != null) {
						boolean connecting = info.isConnectedOrConnecting();
						boolean isConnected = info.isConnected();
						Log.d("aaa", "isConnectedOrConnecting " + connecting);
						Log.d("aaa", "isConnected " + isConnected);

						if (connecting || isConnected) {
							return true;
						}
					}

				} else {
					Log.d("aaa", "ConnectivityManager null");
				}
			} catch (Throwable e) {
				Log.d("aaa", "getNetworkTypeAsInt error");
			}
			Log.d("aaa", "no network");
			// This assigns the local variable declared above, which shadows the static field. The
			// static flag keeps its value, and only this call returns false.
			connected = false;
		}
		return connected;
	}

	public static int getNetworkTypeAsInt(ConnectivityManager connectivityManager) {
		int type = -1;

		if (connectivityManager == null) {
			Log.d("aaa", "ConnectivityManager null");
		} else {
			try {
				NetworkInfo WiFiInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Mobile wins only when Wi-Fi is absent or not fully connected, so a connected
				// Wi-Fi is reported even when mobile is also up. A Wi-Fi that is merely connecting
				// still loses to a connected or connecting mobile.
				if (mobileInfo != null && (WiFiInfo == null || !WiFiInfo.isConnected())) {
					if (mobileInfo.isConnected()
							|| mobileInfo.isConnectedOrConnecting()) {
						Log.d("aaa", "TYPE_MOBILE");
						return ConnectivityManager.TYPE_MOBILE;
					}
				}

				if (WiFiInfo != null) {
					if (WiFiInfo.isConnected()
							|| WiFiInfo.isConnectedOrConnecting()) {
						Log.d("aaa", "TYPE_WIFI");
						return ConnectivityManager.TYPE_WIFI;
					}
				}

				// When neither entry is connected or connecting, the active network's own type is
				// returned, and that can be neither Wi-Fi nor mobile. A result of -1 means no
				// active network, a null manager or an error.
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();

				if (info != null) {

					type = info.getType();
					Log.d("aaa", "ActiveNetworkInfo " + type);

					if (type == ConnectivityManager.TYPE_WIFI) {
						return ConnectivityManager.TYPE_WIFI;
					}
					return type;
				}
			} catch (Throwable e) {
				Log.d("aaa", "getNetworkTypeAsInt error");
			}
			Log.d("aaa", "no network type");
		}
		return type;

	}
}
