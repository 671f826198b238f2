package com.oblezo.android.pico.preferences;

import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.ConnectionManager;

/**
 * Named getters and setters over the Prefs2 functions. Values kept per customer take the customer
 * id as the key suffix.
 */
public class Prefs extends Prefs2 {

	/**
	 * Moves any values still in the old, unencrypted preferences into the encrypted ones.
	 */
	public static void checkForUnencryptedPrefs() {
		setEncrypt();
	}

	public static String getUsername() {
		// Kept under a single key, not per customer.
		return getString(PF.UPC_USERNAME);
	}

	public static void setUserName(String userName) {
		setString(PF.UPC_USERNAME, userName);
	}

	public static boolean getRememberMe() {
		return getBoolean(PF.UPC_REMEMBER_ME);
	}

	public static void setRememberMe(boolean rememberMe) {
		setBoolean(PF.UPC_REMEMBER_ME, rememberMe);
	}

	public static String getDomain() {
		return getString(PF.UPC_DOMAIN);
	}

	public static void setDomain(String domain) {
		setString(PF.UPC_DOMAIN, domain);
	}

	/**
	 * The id of the current customer; the per-customer getters below take the id as an argument
	 * and do not read it from here.
	 */
	public static String getCustomerId() {
		return getString(PF.UPC_CUSTOMER_ID);
	}

	public static void setCustomerId(String customerId) {
		setString(PF.UPC_CUSTOMER_ID, customerId);
	}

	/**
	 * A key apart from UPC_CUSTOMER_ID, so the two can hold different ids.
	 */
	public static String getLastCustomerId() {
		return getString(PF.LAST_CUSTOMER_ID);
	}

	public static void setLastCustomerId(String customerId) {
		setString(PF.LAST_CUSTOMER_ID, customerId);
	}

	public static boolean isActivated(String customerId) {
		// Each customer id gets its own flag, so switching customers does not carry activation
		// over.
		return getBoolean(PF.UPC_ACTIVATE, customerId);
	}

	public static void setActivated(String customerId, boolean activated) {
		setBoolean(PF.UPC_ACTIVATE, customerId, activated);
	}

	public static String getUUID(String customerId) {
		return getString(PF.UPC_UUID, customerId);
	}

	public static void setUUID(String customerId, String uuid) {
		setString(PF.UPC_UUID, customerId, uuid);
	}

	public static String getSPUuid() {
		return getString(PF.SPUUIDKEY);
	}

	public static void setSPUuid(String uuid) {
		setString(PF.SPUUIDKEY, uuid);
	}

	public static boolean isTAndCApproved(String customerId) {
		return getBoolean(PF.UPC_T_AND_C, customerId);
	}

	public static void setTAndCApproved(String customerId, boolean approved) {
		setBoolean(PF.UPC_T_AND_C, customerId, approved);
	}

	public static boolean isWifiDisclaimerMessageApproved(String customerId) {
		return getBoolean(PF.UPC_WIFI_DISCLAIMER_MESSAGE, customerId);
	}

	public static void setWifiDisclaimerMessageApproved(String customerId, boolean approved) {
		setBoolean(PF.UPC_WIFI_DISCLAIMER_MESSAGE, customerId, approved);
	}

	/**
	 * Keeps a long per customer, as written by setShowAppRatingMessage.
	 */
	public static long getShowAppRatingMessage(String customerId) {
		return getLong(PF.UPC_APP_RATING_MESSAGE, customerId);
	}

	public static void setShowAppRatingMessage(String customerId, long time) {
		setLong(PF.UPC_APP_RATING_MESSAGE, customerId, time);
	}

	public static int getAppRatingInitialMessageInterval(String customerId) {
		return getInt(PF.UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId);
	}

	public static void setAppRatingInitialMessageInterval(String customerId, int interval) {
		setInt(PF.UPC_APP_INITIAL_MESSAGE_INTERVAL, customerId, interval);
	}

	public static int getAppRatingSecondaryMessageInterval(String customerId) {
		return getInt(PF.UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId);
	}

	public static void setAppRatingSecondaryMessageInterval(String customerId, int interval) {
		setInt(PF.UPC_APP_SECONDERY_MESSAGE_INTERVAL, customerId, interval);
	}

	public static boolean isAppOpen() {
		return getBoolean(PF.APP_OPEN);
	}

	public static void setAppOpen(boolean open) {
		setBoolean(PF.APP_OPEN, open);
	}

	public static ConnectionManager.LocalConnectionPolicy getLocalConnectionPolicy() {
		// The stored int is mapped back through findValue, so setLocalConnectionPolicy must keep
		// writing getValue for the two to match.
		return ConnectionManager.LocalConnectionPolicy.findValue(getInt(PF.LOCAL_CONNECTION_POLICY));
	}

	public static void setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy policy) {
		setInt(PF.LOCAL_CONNECTION_POLICY, policy.getValue());
		// The dirty flag is set on every call, even when the value is unchanged.
		setBoolean(PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG, true);
	}

	/**
	 * A separate key from PUSH_MODE_CALL; the two are read and written independently.
	 */
	public static boolean getPushMode() {
		return getBoolean(PF.PUSH_MODE_ACTIVE);
	}

	public static void setPushMode(boolean pushMode) {
		setBoolean(PF.PUSH_MODE_ACTIVE, pushMode);
	}

	public static boolean getPushModeCallState() {
		// setPushModeCallParams sets this on; turning it off is left to setPushModeCallState.
		return getBoolean(PF.PUSH_MODE_CALL);
	}

	public static void setPushModeCallState(boolean state) {
		setBoolean(PF.PUSH_MODE_CALL, state);
	}

	/**
	 * Keeps the call a push announced; the call state is set on with it.
	 */
	public static void setPushModeCallParams(String callId, String callerId, String from, String to, String sipHost,
			String sipPort, String transportType, long timestamp) {
		// All parameters are written before the call state is set on.
		setString(PF.PUSH_MODE_CALL_ID, callId);
		setString(PF.PUSH_MODE_CALLER_ID, callerId);
		setString(PF.PUSH_MODE_FROM, from);
		setString(PF.PUSH_MODE_TO, to);
		setString(PF.PUSH_MODE_SIP_HOST, sipHost);
		setString(PF.PUSH_MODE_SIP_PORT, sipPort);
		setString(PF.PUSH_MODE_TRNASPORT_TYPE, transportType);
		setLong(PF.PUSH_TIMESTAMP, timestamp);
		setPushModeCallState(true);
	}

	public static C2dmCallParams getPushModeCallParams() {
		// Reads the fields setPushModeCallParams wrote; setting the call state off does not clear
		// them.
		return new C2dmCallParams(getString(PF.PUSH_MODE_CALL_ID), getString(PF.PUSH_MODE_CALLER_ID),
				getString(PF.PUSH_MODE_FROM), getString(PF.PUSH_MODE_TO), getString(PF.PUSH_MODE_SIP_HOST),
				getString(PF.PUSH_MODE_SIP_PORT), getString(PF.PUSH_MODE_TRNASPORT_TYPE), getLong(PF.PUSH_TIMESTAMP));
	}

	public static boolean isPushServiceEnabled() {
		return getBoolean(PF.PUSH_SERVICE_ENABLED);
	}

	public static void setPushServiceEnabled(boolean enabled) {
		setBoolean(PF.PUSH_SERVICE_ENABLED, enabled);
	}

	public static boolean isAfterPushCall() {
		return getBoolean(PF.AFTER_PUSH_CALL_MODE);
	}

	public static void setAfterPushCall(boolean afterPushCall) {
		setBoolean(PF.AFTER_PUSH_CALL_MODE, afterPushCall);
	}

	public static String getLastUpdateVersionMsg() {
		return getString(PF.SP_LAST_UPDATE_MSG);
	}

	public static void setLastUpdateVersionMsg(String version) {
		setString(PF.SP_LAST_UPDATE_MSG, version);
	}

	public static boolean getDisplayUpdateVersionMsg() {
		return getBoolean(PF.DISPLAY_UPDATE_MSG);
	}

	public static void setDisplayUpdateVersionMsg(boolean display) {
		setBoolean(PF.DISPLAY_UPDATE_MSG, display);
	}

	public static boolean getSPNextCallToGsm() {
		return getBoolean(PF.SP_NEXT_CALL_TO_GSM);
	}

	public static void setSPNextCallToGsm(boolean nextCallToGsm) {
		setBoolean(PF.SP_NEXT_CALL_TO_GSM, nextCallToGsm);
	}

	public static boolean getEnableApllicationOnModeChange() {
		return getBoolean(PF.ENABLE_APPLICATION_ON_MODE_CHANGE);
	}

	public static void setEnableApllicationOnModeChange(boolean enable) {
		setBoolean(PF.ENABLE_APPLICATION_ON_MODE_CHANGE, enable);
	}

	public static boolean getEnableAutoStartupModeChange() {
		return getBoolean(PF.ENABLE_AUTO_STARTUP_MODE_CHANGE);
	}

	public static void setEnableAutoStartupModeChange(boolean enable) {
		setBoolean(PF.ENABLE_AUTO_STARTUP_MODE_CHANGE, enable);
	}

	public static boolean isAutoStartupMode() {
		return getBoolean(PF.AUTO_STARTUP_MODE);
	}

	public static void setAutoStartupMode(boolean autoStartup) {
		setBoolean(PF.AUTO_STARTUP_MODE, autoStartup);
	}

	public static PrefsEnum.CallInterceptionState isCallInterceptionEnabled() {
		// Stored as the state's int value and read back through findValue.
		return PrefsEnum.CallInterceptionState.findValue(getInt(PF.CALL_INTERCEPTION));
	}

	public static void setCallInterceptionEnabled(PrefsEnum.CallInterceptionState state) {
		setInt(PF.CALL_INTERCEPTION, state.getValue());
	}

	public static boolean getCallInterceptionEnabledChange() {
		return getBoolean(PF.ENABLE_CALL_INTERECPTION_CHANGE);
	}

	public static void setCallInterceptionEnabledChange(boolean enable) {
		setBoolean(PF.ENABLE_CALL_INTERECPTION_CHANGE, enable);
	}

	public static boolean getChatNotifications() {
		return getBoolean(PF.ENABLE_CHAT_NOTIFICATIONS);
	}

	public static void setChatNotifications(boolean enabled) {
		setBoolean(PF.ENABLE_CHAT_NOTIFICATIONS, enabled);
	}

	public static int getConnectionType() {
		return getInt(PF.CONNECTION_TYPE);
	}

	public static void setConnectionType(int connectionType) {
		setInt(PF.CONNECTION_TYPE, connectionType);
	}

	public static String getDeviceRegistrationID() {
		return getString(PF.DEVICE_REGISTRATION_ID);
	}

	public static void setDeviceRegistrationID(String registrationId) {
		setString(PF.DEVICE_REGISTRATION_ID, registrationId);
	}

	public static RingManager.DeviceRingState getDeviceRingState() {
		// Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException
		// for a name that is no constant of the enum.
		return RingManager.DeviceRingState.valueOf(getString(PF.DEVICE_RING_STATE));
	}

	public static void setDeviceRingState(RingManager.DeviceRingState state) {
		setString(PF.DEVICE_RING_STATE, state.name());
	}

	public static RingManager.DeviceVibrateState getDeviceVibrateState() {
		// Same as the ring state: valueOf throws on a null or unknown name.
		return RingManager.DeviceVibrateState.valueOf(getString(PF.DEVICE_VIBRATE_STATE));
	}

	public static void setDeviceVibrateState(RingManager.DeviceVibrateState state) {
		setString(PF.DEVICE_VIBRATE_STATE, state.name());
	}

	public static int getLastVibrateTypeRingerSettings() {
		return getInt(PF.LAST_VIBRATE_TYPE_RINGER_SETTINGS);
	}

	public static void setLastVibrateTypeRingerSettings(int setting) {
		setInt(PF.LAST_VIBRATE_TYPE_RINGER_SETTINGS, setting);
	}

	public static int getLastVibrateTypeNotificationSettings() {
		return getInt(PF.LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS);
	}

	public static void setLastVibrateTypeNotificationSettings(int setting) {
		setInt(PF.LAST_VIBRATE_TYPE_NOTIFICATION_SETTINGS, setting);
	}

	public static TabItem getFirstActivityToDisplay() {
		String name = getString(PF.FIRST_ACTIVITY_TO_DISPLAY);
		// Unlike the ring states, a missing value gives null; a stored name that is no longer in
		// TabItem still throws.
		return name == null ? null : TabItem.valueOf(name);
	}

	public static void setFirstActivityToDisplay(TabItem tabItem) {
		// A null tab is passed on as null instead of being dereferenced.
		setString(PF.FIRST_ACTIVITY_TO_DISPLAY, tabItem == null ? null : tabItem.name());
	}

	public static boolean isFirstCMSConnection() {
		// True means the first connection has not yet been made; this class only ever writes false
		// to it.
		return getBoolean(PF.FIRST_CSM_CONNECTION);
	}

	/**
	 * Marks that the first CMS connection has been made.
	 */
	public static void setFirstCMSConnection() {
		// Writes false: the flag means "still first", so marking the connection made clears it.
		setBoolean(PF.FIRST_CSM_CONNECTION, false);
	}

	public static void setInCallAudioEngineVolume(int percent) {
		setInt(PF.IN_CALL_AUDIO_ENGINE_VOLUME, percent);
	}

	public static long getLastQosErrorMessageTime() {
		return getLong(PF.LAST_QOS_ERROR_MESSAGE_TIME);
	}

	public static void setLastQosErrorMessageTime(long time) {
		setLong(PF.LAST_QOS_ERROR_MESSAGE_TIME, time);
	}

	public static String getLoginPhoneNumber() {
		// Shares its key prefix with the access token below.
		return getString(PF.GVT_LOGIN_PHONE_NUMBER);
	}

	public static void setLoginPhoneNumber(String phoneNumber) {
		setString(PF.GVT_LOGIN_PHONE_NUMBER, phoneNumber);
	}

	public static String getAccessToken() {
		return getString(PF.GVT_ACCESS_TOKEN);
	}

	public static void setAccessToken(String accessToken) {
		setString(PF.GVT_ACCESS_TOKEN, accessToken);
	}

	public static int getMainProcessId() {
		return getInt(PF.MAIN_PROCESS_ID);
	}

	public static void setMainProcessId(int pid) {
		setInt(PF.MAIN_PROCESS_ID, pid);
	}

	public static int getOfflineModeCounter() {
		return getInt(PF.UPC_OFFLINE_MODE_COUNTER);
	}

	public static void setOfflineModeCounter(int counter) {
		setInt(PF.UPC_OFFLINE_MODE_COUNTER, counter);
	}

	public static int getOfflineModeMaxCounter() {
		return getInt(PF.UPC_OFFLINE_MODE_MAX_COUNTER);
	}

	public static void setOfflineModeMaxCounter(int counter) {
		setInt(PF.UPC_OFFLINE_MODE_MAX_COUNTER, counter);
	}

	public static boolean getRestartMode() {
		return getBoolean(PF.RESTART_MODE);
	}

	public static void setRestartMode(boolean restartMode) {
		setBoolean(PF.RESTART_MODE, restartMode);
	}

	/**
	 * True when a SIP user name has been saved (the stand-alone account screen saves it).
	 */
	public static boolean readSipUserNameFromSharedPreferences() {
		String sipUserName = getString(PF.SIP_USERNAME);
		// An empty name counts as not saved, the same as null.
		return sipUserName != null && !sipUserName.equals("");
	}
}
