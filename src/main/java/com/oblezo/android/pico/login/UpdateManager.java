package com.oblezo.android.pico.login;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

/**
 * Singleton that stores the update link and passes update news to the registered listeners.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";
	
	/**
	 * Callback for signaling the version update.
	 */
	public interface UpdateAvailableCallback {		
		public void updateAvailable(String version, String downloadLink, boolean critical);
	}
	
	/**
	 * Static and not synchronized, so it is shared by all users. Adding the same callback twice
	 * makes it run twice. A callback that registers or unregisters while being called throws
	 * ConcurrentModificationException.
	 */
	private static ArrayList<UpdateAvailableCallback> updateAvailableCallbacks = new ArrayList<UpdateAvailableCallback>();
	private static UpdateManager instance = null;
	
	private UpdateManager() {	
		
	}
	/**
	 * Set the download link for the update
	 * @param downloadLink
	 */
	public void setUpdateVersionLink(String downloadLink) {		
		Prefs2.setString(Prefs2.PF.UPDATE_VERSION_LINK, downloadLink);		
	}
	/**
	 * 
	 * @return The download link. If not set, the market application url is returned.
	 */
	public String getUpdateVersionLink() {
		String tmp = Prefs2.getString(Prefs2.PF.UPDATE_VERSION_LINK);
		// Both null and "" fall back to the market URL.
		if(tmp == null || tmp.equals("")) {
			tmp = PicoUtils.getAppMarketURL();
		}
		return tmp;
	}	
	/**
	 * Register a function to be called when an update is available
	 * @param cb the callback
	 */
	public static void registerUpdateAvailableCallback(UpdateAvailableCallback cb) {
		updateAvailableCallbacks.add(cb);		
	}
	/**
	 * Unregister a function to be called when an update is available 
	 * @param cb the callback
	 */
	public static void unregisterUpdateAvailableCallback(UpdateAvailableCallback cb) {
		updateAvailableCallbacks.remove(cb);
	}
	/**
	 * 
	 * @return The singleton instance 
	 */
	public static synchronized UpdateManager getInstance() {
		if(instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}
	/**
	 * Calls all registered callbacks.
	 * @param version	The version string of the new version
	 * @param critical	Whether the update is critical
	 */
	public void newUpdateAvailable(String version, boolean critical) {
		// The link is looked up once, so the notification and every callback get the same value.
		String tmpDownloadLink = getUpdateVersionLink();			

		// Critical updates skip the notification center; the callbacks below are the only path
		// that reaches them.
		if (critical) {
			Log.d(TAG, "Critical updates are not displayed in notification center, callback will need to handle the critical update");
		}
		else {
			NotificationUtils.getInstance().addNotificationUpdate(version, tmpDownloadLink);	
		}
	
		// Callbacks run in registration order on the caller's thread.
		for(UpdateAvailableCallback callback : updateAvailableCallbacks) {
			callback.updateAvailable(version, tmpDownloadLink, critical);
		}
	}	
}
