/*
 * Turns CMMS keep-alive responses into app actions. The callback maps the response's client
 * message text to a type and either reloads the configuration or signs the client off. It then
 * checks the update flags separately: a critical update forces a configuration reload, which logs
 * out and restarts the app. An ordinary available update passes the download link and the last
 * stored version message to UpdateManager.
 */
package com.oblezo.android.pico.cmms;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class CmmsKeepAliveManager {

	private final static String TAG = "CmmsKeepAliveManager";
	
	public static CmmsKeepAlive.KeepAliveResult keepAliveResult = new CmmsKeepAlive.KeepAliveResult() {
		@Override
		public void onKeepAliveResult(KeepAliveResponse response)  {
			String clientMessage = response.getClientMessage();
		
			KeepAliveResponse.ClientMessageType clientMessageType = KeepAliveResponse.ClientMessageType.findValue(clientMessage);
			Log.d(TAG, "ClientMessageType: " + clientMessageType);
			
			// Only these two message types act; every other value falls to default and does
			// nothing.
			switch(clientMessageType)
			{
				case RELOAD_CONFIGURATION: reloadConfiguration(); break;
				case SIGN_OFF: LoginManager.signOffClient(false); break;
				default: break;
			}
			
			// Checked after the switch whatever the message was, so a reload message that comes
			// with a critical update runs reloadConfiguration twice.
			if (response.isCriticalUpdate())
			{
				Log.d(TAG, "version update: Critical Update");
				reloadConfiguration();
			}
			else if (response.isVersionUpdateAvailable()) 
			{
				UpdateManager.getInstance().setUpdateVersionLink(response.getDownloadLink());
				UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(), false);
			}
			
		}
	
	};

	private static boolean isFirstTimeReceivingVersion(String newVersionName)
	{
		String versionNamePrevReceived = Prefs.getLastUpdateVersionMsg();
		boolean res = newVersionName.equals(versionNamePrevReceived);
		
		Log.d(TAG, "newVersionName: " + newVersionName);
		Log.d(TAG, "versionNamePrevReceived: " + versionNamePrevReceived);
		Log.d(TAG, "isFirstTimeReceivingVersion: " + res);
		
		return res;
	}

	public static void reloadConfiguration() {
		Log.d(TAG, "reloadConfiguration");
		MVPhoneCommands.logout();
		Prefs.setAppOpen(false);
		PicoUtils.restartApplication(false, true);
	}
}
