/*
 * Keeps a black list of Wi-Fi networks on which SIP responses are judged invalid, disables those
 * networks and sets an alarm that re-enables each one later. When the network changes,
 * startNetworkChangedTimer records the current SSID and, after a delay set in CMS, checks the last
 * response passed to setResponse; a missing or invalid response leads to blockCurrentNetwork. A
 * network not yet listed is disabled, gets an alarm whose broadcast ends in handleAlarmIntent, and
 * triggers a popup; a listed network is handled by its stored state. The list is stored in
 * preferences as '@'-joined item strings and saved after each change. The call hooks turn Wi-Fi
 * off during a call on mobile data and back on when the call ends.
 */
package com.oblezo.android.pico.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiManagmentManager {

	private static final String TAG = "WifiManagmentManager";
	public static final String BLOCK_ALARM_ID = "BLOCK_ALARM_ID";
	private static final String NETWORK_ID = "NETWORK_ID";
	private static final int NOTIFICATION_ID_ALLOW = 551;
	private static final int NOTIFICATION_ID_DECLINED = 552;
	private static WifiManagmentManager instance;
	/**
	 * Popup lifetime in milliseconds, used by checkForPopup to drop a stale deferred popup.
	 */
	private static long popupDuration;
	private WifiManagmentItem networkPopup;
	private long          popupTime;
	/**
	 * Milliseconds; zero or less stops startNetworkChangedTimer from doing anything.
	 */
	private static long registerTimerDelay;
	private Timer registerTimer;
	/**
	 * SSID recorded when the timer starts; responses and timer results count only while the
	 * connected SSID still equals it.
	 */
	private String        currentNetwork;
	/**
	 * False while the timer runs, so setResponse only stores the response and the timer makes the
	 * blocking decision.
	 */
	private boolean checkValidation = true;
	private Response response;
	/**
	 * True once disableWifi has turned off Wi-Fi that was on; onEndCall turns Wi-Fi on once and
	 * clears it.
	 */
	private boolean restoreWifi;
	private boolean callOn3g;

	/**
	 * One entry per network id, because addNetwork does not add an id that is already listed.
	 */
	public List<WifiManagmentItem> networks = new ArrayList<WifiManagmentItem>();

	/**
	 * Order matters: read the CMS values, load the stored list, re-enable and drop deprecated
	 * entries, then record the SSID.
	 */
	private WifiManagmentManager() {
		refresh();
		load();
		removeDepricated();
		currentNetwork = getCurrentNetwork(); //init current network
		Log.d(TAG, "set current network: " + currentNetwork);
	}

	public static WifiManagmentManager getInstance() {
		if (instance == null)
			instance = new WifiManagmentManager();
		return instance;
	}
	public void refresh() {
		setPopupDuration();
		setRegisterTimerDelay();
	}

	public void setRegisterTimerDelay() {
		int seconds = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_CHECK_REGISTER_DELAY);
		Log.d(TAG, "registerTimerDelay: " + seconds + " seconds");
		// For example, 30 seconds from CMS gives 30000 ms.
		registerTimerDelay = seconds * 1000;
	}
	public void setPopupDuration() {
		int seconds = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.WIFI_MANAGMENT_POPUP_DURATION);
		// For example, a value of 0 from CMS falls back to the number in the string resource.
		if (seconds <= 0) //fail to get parameter from CMS, get defualt duration
			seconds = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.wifi_managment_popup_duration));
		Log.d(TAG, "popup duration: " + seconds + " seconds");
		popupDuration = seconds * 1000;
	}
	public long getPopupDuration() {
		return popupDuration;
	}

	public void handleAlarmIntent(Intent intent) {
		// The id comes from the alarm set by setBlockAlarm; a missing extra gives -1, which
		// isNetworkValid rejects.
		int networkId = intent.getIntExtra(NETWORK_ID, -1);
		if (isNetworkValid(networkId)) {
			Log.d(TAG, "free network: " + networkId);
			WifiManager wm = getWifiManager();
			if (wm != null) {
				enableNetwork(wm, networkId);

				//remove network from black list
				for (WifiManagmentItem wmitem : networks) {
					if (wmitem.getNetworkId() == networkId) {
						Log.d(TAG, "removeNetwork: " + networkId);
						removeNetwork(wmitem);
						break;
					}
				}
			}
		}
	}

	/**
	 * add blocked network to black list
	 * @param ni network to add
	 * @return state of network on black list (null - network is not on black list)
	 */
	private WifiManagmentItem.State addNetwork(WifiManagmentItem ni) {
		// Matching is by network id only, so an entry already listed keeps its state and the new
		// item is dropped.
		for (WifiManagmentItem wmItem : networks) {
			if (wmItem.getNetworkId() == ni.getNetworkId())
				return wmItem.getState();
		}
		networks.add(ni);
		save();

		return null;
	}
	/**
	 * An unknown id is ignored and nothing is saved.
	 */
	public void setState(int networkId, WifiManagmentItem.State state) {
		for (WifiManagmentItem wmitem : networks) {
			if (wmitem.getNetworkId() == networkId) {
				wmitem.setState(state);
				save();
				break;
			}
		}
	}
	private void removeNetwork(WifiManagmentItem ni) {
		networks.remove(ni);
		save();
	}
	private void removeDepricated() {
		WifiManager wm = getWifiManager();
		// Walks backward so remove(i) does not shift entries that have not been visited yet.
		for (int i = networks.size() - 1; i >= 0; i--) {
			WifiManagmentItem wmItem = networks.get(i);
			if (wmItem.isDepricated()) {
				enableNetwork(wm, wmItem.getNetworkId());
				networks.remove(i);
			}
		}
		save();
	}

	public void blockCurrentNetwork() {
		// Acts only when the feature is enabled, there is connection info, the SSID is non-empty
		// and the network id is non-negative.
		if (isEnable()) {
			WifiManager wifiManager = getWifiManager();
			if (wifiManager != null) {
				WifiInfo wi = wifiManager.getConnectionInfo();
				if (wi != null) {
					int networkId = wi.getNetworkId();
					String ssid = wi.getSSID();
					if (ssid != null) {
						if (!ssid.equals("")) {
							WifiManagmentItem wmItem = new WifiManagmentItem(networkId, ssid);
							if (isNetworkValid(networkId)) {
								WifiManagmentItem.State state = addNetwork(wmItem);
								Log.d(TAG, "current network: networkId: " + networkId + ", ssid: " + ssid + ", state: " + state);
								if (state == null) {//this network not in black list
									wifiManager.disableNetwork(networkId);
									setBlockAlarm(wmItem);
									setPopup(wmItem);
								} else {
									switch (state) {
									// An allowed network stays connected; the user only gets a
									// warning.
									case ALLOWED:
										setWarningAllowedNotification(wmItem);
										break;
									case DECLINED:
										wifiManager.disableNetwork(networkId);
										setWarningDeclinedNotification(wmItem);
										break;
									// A default decline asks the user again without disabling the
									// network.
									case DEFAULT_DECLINED:
										setPopup(wmItem);
										break;
									default:
										break;
									}
								}
							} else
								Log.d(TAG, "no network id");
						}
					}
				}
			}
		}
	}
	public WifiManager getWifiManager() {
		Context c = AndroidAdapter.getContext();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}

	/** set alarm to enable blocked network */
	private void setBlockAlarm(WifiManagmentItem networkInfo) {
		Context c = AndroidAdapter.getContext();
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(c, NetworkBlackListReceiver.class);
		// A data URI unique to each network id, such as BLOCK_ALARM_ID7, keeps FLAG_CANCEL_CURRENT
		// from replacing another network's alarm, because PendingIntent matching uses the data and
		// ignores extras.
		intent.setData(Uri.parse(BLOCK_ALARM_ID + "" + networkInfo.getNetworkId()));
		intent.putExtra(NETWORK_ID, networkInfo.getNetworkId());
		long startingTime = System.currentTimeMillis() + networkInfo.getDuration();

		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, startingTime, pendingIntent);
	}

	/**
	 * For example, items a, b and c are saved as "a@b@c": the trailing '@' is trimmed, and an
	 * empty list saves "". This needs item strings without '@'.
	 */
	private void save() {
		String data = "";
		for (WifiManagmentItem wmItem : networks) {
			data += wmItem.toString() + "@";
		}
		if (!networks.isEmpty())
			data = data.substring(0, data.length() - 1);
		Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, data);
	}
	/**
	 * Inverse of save: each '@'-separated piece is parsed back into an item.
	 */
	private void load() {
		networks.clear();
		String data = Prefs2.getString(Prefs2.PF.BLOCKED_NETWORKS);
		if (data != null) {
			if (!data.equals("")) {
				String[] arr = data.split("@");
				for (int i = 0; i < arr.length; i++) {
					networks.add(new WifiManagmentItem(arr[i]));
				}
			}
		}
	}

	/**
	 * Re-enables every listed network, then empties both the list and the stored string.
	 */
	public void reset() {
		WifiManager wm = getWifiManager();
		if (wm != null) {
			//release blocked networks
			for (WifiManagmentItem item : networks) {
				Log.d(TAG, "clear: " + item.getSsid() + " " + item.getNetworkId());
				enableNetwork(wm, item.getNetworkId());
				item.setState(WifiManagmentItem.State.ALLOWED);
			}
		}

		networks.clear();
		Prefs2.setString(Prefs2.PF.BLOCKED_NETWORKS, "");
	}

	private void setWarningAllowedNotification(WifiManagmentItem wmitem) {
		String title = fixString(wmitem, R.string.notification_hotspot_allowed_title);
		String msg = fixString(wmitem, R.string.notification_hotspot_allowed_msg);
		NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_ALLOW);
	}
	private void setWarningDeclinedNotification(WifiManagmentItem wmitem) {
		String title = fixString(wmitem, R.string.notification_hotspot_declined_title);
		String msg = fixString(wmitem, R.string.notification_hotspot_declined_msg);
		NotificationUtils.getInstance().addWifiManagementNotification(title, msg, NOTIFICATION_ID_DECLINED);
	}
	/**
	 * Cancels both warning notifications by their fixed ids.
	 */
	public void removeNotifications() {
		NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_ALLOW);
		NotificationUtils.getNotificationManager().cancel(NOTIFICATION_ID_DECLINED);
	}
	private void disableWifi() {
		// Acts only when set3Gstate found the call on mobile data. The OR keeps restoreWifi true
		// if an earlier call here already turned Wi-Fi off.
		if (callOn3g) {
			Log.d(TAG, "disableWifi");
			WifiManager wm = WifiManagmentManager.getInstance().getWifiManager();
			restoreWifi = restoreWifi || wm.isWifiEnabled();
			wm.setWifiEnabled(false);
			callOn3g = true;
		} else
			Log.d(TAG, "no disableWifi");
	}
	private void enableWifi() {
		Log.d(TAG, "enableWifi");
		WifiManager wm = WifiManagmentManager.getInstance().getWifiManager();
		wm.setWifiEnabled(true);
	}
	
	public boolean isEnable() {
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.WIFI_MANAGMENT_ENABLED);
	}

	private void setPopup(WifiManagmentItem wmitem) {
		// Popups are at least 5 seconds apart. If popups are not allowed in the background and no
		// activity is current, the item is kept for checkForPopup.
		if (System.currentTimeMillis() - popupTime > 5000) { //5 seconds between popup
			if (PicoUtils.getStringBoolean(R.string.wifi_managment_popup_background_enable) || PhApp.getCurrentActivity() != null) { //app is on foreground
				popupTime = System.currentTimeMillis();
				networkPopup = null;
				Intent intent = new Intent(AndroidAdapter.getContext(), WifiManagementPopupActivity.class);
				// The item goes to the popup activity as an intent extra, so it must be
				// Serializable or Parcelable.
				intent.putExtra("POPUP_NETWORK_ITEM", wmitem);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidAdapter.getContext().startActivity(intent);
			} else {
				Log.d(TAG, "app on background - no popup: " + wmitem);
				networkPopup = wmitem;//save popup info for activate popup later
			}
		} else {
			Log.d(TAG, "double popup");
		}
	}

	/**
	 * Replaces every literal "SSID" in the resource text with the item's SSID.
	 */
	public static String fixString(WifiManagmentItem i, int rid) {
		return AndroidAdapter.getContext().getString(rid).replace("SSID", i.getSsid());
	}

	/**
	 * Cancelling the previous timer means only the latest network change is checked. The task runs
	 * on the Timer's own thread.
	 */
	public void startNetworkChangedTimer() {
		if (registerTimerDelay > 0 && isEnable()) {
			if (registerTimer != null)
				registerTimer.cancel();
			checkValidation = false;
			Log.d(TAG, "start Network Changed Timer");
			currentNetwork = getCurrentNetwork();
			Log.d(TAG, "set current network: " + currentNetwork);
			response = null;
			registerTimer = new Timer();
			registerTimer.schedule(new TimerTask() {
				public void run() {
					checkValidation = true;
					Log.d(TAG, "Timer finished");
					// Blocks only if the SSID has not changed during the delay and no valid
					// response arrived.
					if (currentNetwork != null && currentNetwork.equals(getCurrentNetwork())) {
						if (response == null || response.isValid() == false) {
							blockCurrentNetwork();
						}
					} else
						Log.d(TAG, "not the same network");

				}
			}, registerTimerDelay);
		}

	}

	/**
	 * Once checkValidation is true, because the timer finished or never ran, an invalid response
	 * blocks the network at once.
	 */
	public void setResponse(int reason, SipResponse sipresponse) {
		if (isEnable()) {
			Log.d(TAG, "setResponse reason " + reason);
			if (currentNetwork != null && currentNetwork.equals(getCurrentNetwork())) {
				response = new Response(reason, sipresponse);
				if (checkValidation == true) {
					if (response.isValid() == false) {
						blockCurrentNetwork();
					}
				}
			} else
				Log.d(TAG, "not the same network");
		}
	}
	public void onStartCall() {
		if (isEnable()) {
			Log.d(TAG, "onStartCall");
			set3Gstate();
			disableWifi();
		}
	}
	/**
	 * Sets callOn3g from the network type that NetworkUtils reports right now.
	 */
	private void set3Gstate() {
		NetworkUtils.ConnectionState state = NetworkUtils.getNetworkType(AndroidAdapter.getContext());
		callOn3g = state == NetworkUtils.ConnectionState.MOBILE_NETWORK;
	}
	/**
	 * Once callOn3g is true it is not re-checked here; the next onStartCall computes it again.
	 */
	public void onDuringCall() {
		if (isEnable() && MVPhoneCommands.isActiveCall()) {
			Log.d(TAG, "onDuringCall");
			if (!callOn3g) {
				set3Gstate();
			}
			disableWifi();
		}
	}
	public void onEndCall() {
		if (isEnable()) {
			Log.d(TAG, "onEndCall");
			if (restoreWifi == true) {
				enableWifi();
				restoreWifi = false;
			}
		}
	}

	/**
	 * Drops a deferred popup older than popupDuration. Otherwise it retries setPopup, which still
	 * applies the 5-second gap and the foreground check.
	 */
	public void checkForPopup() {
		if (isEnable()) {
			Log.d(TAG, "checkForPopup");
			if (networkPopup != null) {
				if (networkPopup.isPopupDepricated(popupDuration)) {
					Log.d(TAG, "isPopupDepricated: true, " + networkPopup);
					networkPopup = null;
				}
			}
			if (networkPopup != null) {
				setPopup(networkPopup);
			}
		}
	}
	private void enableNetwork(WifiManager wm, int networkId) {
		if (isNetworkValid(networkId)) {
			wm.enableNetwork(networkId, false);
		}
	}
	/**
	 * Negative ids such as -1 mean there is no usable network.
	 */
	private boolean isNetworkValid(int networkId) {
		return networkId >= 0;
	}

	/**
	 * Returns the SSID of the current connection, or null when there is no Wi-Fi manager or no
	 * connection info.
	 */
	private String getCurrentNetwork() {
		String ssid = null;
		WifiManager wifiManager = getWifiManager();
		if (wifiManager != null) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				int networkId = wi.getNetworkId();
				ssid = wi.getSSID();
			}
		}
		return ssid;
	}

	private static class Response {
		int reason;
		SipResponse response;

		public Response(int reason, SipResponse response) {
			this.reason = reason;
			this.response = response;
		}

		/**
		 * Valid only if reason is neither 2 nor 6, a response exists, and its status is not 504.
		 * For example, reason 1 with status 200 is valid, and reason 1 with no response is not.
		 */
		public boolean isValid() {
			boolean ret = false;
			if (this.reason != 2 && this.reason != 6 && this.response != null && this.response.getStatusCode() != 504) {
				ret = true;
			} else if (this.response != null) {
				Log.d(TAG, "server timeout. " + this.reason);
			} else {
				Log.d(TAG, "no sipresponse. " + this.reason);
			}
			return ret;
		}
	}

}
