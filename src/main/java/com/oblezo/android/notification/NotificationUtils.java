/*
 * Shows and cancels the app's status-bar notifications, each under a fixed id, so a new post with
 * the same id replaces the old one and cancel with that id removes it. Callers go through the
 * lazily created singleton. Almost every post is passed to a helper picked once by platform level,
 * Lollipop and later versus older. The commercial popup builds its notification itself. The
 * missed-call and chat counters live in the singleton: each post raises them, and only the
 * matching remove method resets them, so add and remove calls must pair up for the shown counts to
 * be right.
 */
package com.oblezo.android.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.settings.SettingsManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

/**
 * The notifications of the application, one id each: registration state, missed call, voicemail,
 * chat messages, new group, NLP, MAC check, update, Wi-Fi management and commercial messages.
 */
public class NotificationUtils {
	private static final String TAG = "NotificationUtils";

	/**
	 * The ids are distinct, so each kind of notification replaces only itself. A Wi-Fi id passed
	 * in from outside that falls inside 171..180 would replace whichever notification owns that
	 * id.
	 */
	public static final int ID_REGISTER_STATE = 171;
	public static final int ID_CALL = 172;
	public static final int ID_MISSED_CALL = 173;
	public static final int ID_VOICEMAIL = 174;
	public static final int ID_XMPP_MESSAGE = 175;
	public static final int ID_XMPP_NEW_JOINER = 176;
	public static final int ID_NLP = 177;
	public static final int ID_MAC = 178;
	public static final int ID_UPDATE = 179;
	public static final int ID_COMMERCIAL_POPUP = 180;

	/**
	 * Told when the NLP notification is shown or removed, so the settings screen can refresh.
	 */
	public static SettingsManager.NlpCallback nlpCallback;

	private static NotificationUtils instance;
	/**
	 * Created on first use by getUtils and then kept. Both singletons are created inside
	 * class-level synchronized methods, so two threads never build two of them.
	 */
	private static NotificationUtilsInterface utils;

	/**
	 * Counts the missed calls since the last removeNotificationMissedCall. It is read and written
	 * only inside synchronized methods of the singleton.
	 */
	private int missedCalls = 0;
	private int xmppMessages = 0;

	private NotificationUtils() {
	}

	public static synchronized NotificationUtils getInstance() {
		if (instance == null) {
			instance = new NotificationUtils();
		}
		return instance;
	}

	/**
	 * SDK_INT cannot change while the process runs, so choosing the helper once and caching it is
	 * enough.
	 */
	private static synchronized NotificationUtilsInterface getUtils() {
		if (utils == null) {
			utils = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new NotificationUtilsL() : new NotificationUtilsOrig();
		}
		return utils;
	}

	public static NotificationManager getNotificationManager() {
		return getUtils().getNotificationManager();
	}

	/**
	 * Needs AndroidAdapter to already hold a Context. Every title and text resource used below is
	 * resolved here.
	 */
	private static String getString(int id) {
		return AndroidAdapter.getContext().getString(id);
	}

	public void addDefaultNotification(Class<?> cls, String main_text, String subtext1, int image, Boolean setOnlyAlertOnce, Boolean setOngoing, int ID) {
		getUtils().addDefaultNotification(cls, main_text, subtext1, image, setOnlyAlertOnce, setOngoing, ID, -1);
	}

	public void addCustomNotification(Class<?> cls, String main_text, String subtext1, String subtext2, int image, boolean setOnlyAlertOnce, boolean setOngoing, int ID) {
		getUtils().addCustomNotification(cls, main_text, subtext1, subtext2, image, setOnlyAlertOnce, setOngoing, ID);
	}

	/**
	 * The ongoing notification that shows whether the phone is registered.
	 */
	public void setRegisterState(boolean isRegistered) {
		Log.d(TAG, "setRegisterState " + isRegistered);
		// When registered, the notification has no subtext and uses the available icon; when not,
		// it shows the unregistered text with the offline icon. Both true flags are passed as
		// only-alert-once and ongoing, so repeated state changes update one notification under
		// ID_REGISTER_STATE.
		getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.app_name),
				isRegistered ? null : getString(R.string.upc_unregistered),
				isRegistered ? R.drawable.status_available : R.drawable.status_offline, true, true, ID_REGISTER_STATE, -1);
	}

	public void removeRegisterState() {
		getNotificationManager().cancel(ID_REGISTER_STATE);
	}

	public void removeNotificationCall() {
		getNotificationManager().cancel(ID_CALL);
	}

	/**
	 * One notification for all missed calls, counting them until it is removed.
	 */
	public synchronized void addNotificationMissedCall(String name, String phoneNumber) {
		// Example: two missed calls with no remove in between. The first, with a null or empty
		// name and number 123, gives the title "...(1)" and subtext 123. The second replaces it
		// with "(2)" and its own caller, so only the latest caller is shown.
		missedCalls++;
		String caller = (name == null || name.equals("")) ? phoneNumber : name;
		getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.recent_view_missed_calls) + " (" + missedCalls + ")",
				caller, R.drawable.recentmissed, false, false, ID_MISSED_CALL, -1);
	}

	public synchronized void removeNotificationMissedCall() {
		// The counter is reset along with the cancel, so the next missed call starts again at (1).
		missedCalls = 0;
		getNotificationManager().cancel(ID_MISSED_CALL);
	}

	public void showNotificationNewVoicemail(boolean hasMsgWaiting, long count) {
		// The count is shown as plain text in the subtext. When no message is waiting, the
		// notification is cancelled whatever the count is.
		if (hasMsgWaiting) {
			getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.voice_mail_name), String.valueOf(count),
					R.drawable.ic_launcher, true, false, ID_VOICEMAIL, -1);
		} else {
			getNotificationManager().cancel(ID_VOICEMAIL);
		}
	}

	public void addNotificationXMPPNewMessage(String jid, String body) {
		// In a one-to-one chat, the conversation to open is the sender itself.
		addNotificationXMPPNewMessage(jid, body, jid);
	}

	/**
	 * Opens the conversation of conversationId (the room for a group message).
	 */
	public synchronized void addNotificationXMPPNewMessage(String jid, String body, String conversationId) {
		xmppMessages++;
		Context context = AndroidAdapter.getContext();
		Intent intent = new Intent(context, XMPPConversationActivity.class);
		intent.putExtra(BaseToolbarActivity.JID, conversationId);
		// The first message uses the sender's jid as title. From the second one on, the title is
		// the generic new-message text with the count, e.g. "(3)" on the third, while the body is
		// always the latest message.
		String title = xmppMessages > 1 ? getString(R.string.xmpp_new_message) + " (" + xmppMessages + ")" : jid;
		// The Intent overload is used so the JID extra reaches XMPPConversationActivity when the
		// notification is tapped.
		getUtils().addDefaultNotification(intent, title, body, R.drawable.ic_action_chat, false, false, ID_XMPP_MESSAGE, -1, null);
	}

	public synchronized void removeNotificationXMPP() {
		xmppMessages = 0;
		getNotificationManager().cancel(ID_XMPP_MESSAGE);
	}

	public void addNotificationXMPPNewJoiner(String groupName) {
		getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.invite_to_room), groupName,
				R.drawable.ic_action_group, false, false, ID_XMPP_NEW_JOINER, -1);
	}

	public void removeNotificationXMPPNewJoiner() {
		getNotificationManager().cancel(ID_XMPP_NEW_JOINER);
	}

	public void addNotificationNlp() {
		getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.nlp_title), getString(R.string.nlp_reset_text),
				R.drawable.ic_launcher, true, true, ID_NLP, -1);
		// The callback runs after the post, on the caller's thread, so a settings screen
		// refreshing in it sees the notification already posted.
		if (nlpCallback != null) {
			nlpCallback.onchange();
		}
	}

	public void removeNotificationNlp() {
		getNotificationManager().cancel(ID_NLP);
		if (nlpCallback != null) {
			nlpCallback.onchange();
		}
	}

	/**
	 * Success and failure share ID_MAC, so a later result replaces an earlier one.
	 */
	public void showMacNotification(boolean success) {
		getUtils().addDefaultNotification(SplashActivity.class, getString(R.string.app_name),
				getString(success ? R.string.mac_address_msg_success : R.string.mac_address_msg_fail), R.drawable.ic_launcher, true, false, ID_MAC, -1);
	}

	/**
	 * Opens the download link of the new version.
	 */
	public void addNotificationUpdate(String version, String downloadLink) {
		// The link is opened by whichever app handles ACTION_VIEW for that URI when the
		// notification is tapped.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
		getUtils().addDefaultNotification(intent, getString(R.string.settings_check_for_updates), version, R.drawable.ic_launcher,
				true, false, ID_UPDATE, -1, null);
	}

	public void addWifiManagementNotification(String title, String msg, int id) {
		getUtils().addDefaultNotification(SplashActivity.class, title, msg, R.drawable.ic_launcher, true, false, id, -1);
	}

	/**
	 * The commercial message; tapping it broadcasts to CommercialMessageReceiver.
	 */
	void addNotificationCommercialPopup(String title, String body) {
		Context context = AndroidAdapter.getContext();
		// The request code is ID_COMMERCIAL_POPUP and FLAG_CANCEL_CURRENT is set, so any earlier
		// PendingIntent for this broadcast is cancelled and only the newest one fires.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID_COMMERCIAL_POPUP,
				new Intent(context, CommercialMessageReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
		builder.setContentTitle(title).setContentText(body).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Posted straight to the manager, not through the version helper, and with auto-cancel
		// set, so tapping it also removes it.
		getNotificationManager().notify(ID_COMMERCIAL_POPUP, builder.build());
	}

	public void removeNotificationCommercialPopup() {
		getNotificationManager().cancel(ID_COMMERCIAL_POPUP);
	}
}
