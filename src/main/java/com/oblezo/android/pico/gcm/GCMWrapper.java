/*
 * Handles incoming push messages and keeps the device's push registration token current. onMessage
 * calls LoginManager.setCLRW and sets the XMPP local JID. It then either shows a valid
 * BezeqMessage as a commercial message, or classifies the push by its "type" extra and then its
 * "messageType" extra. Some kinds are handed straight to other components. The rest are packed
 * into a CmpnsMessage that gets ack parameters and is sent as JSON to C2dmIntentService. initGCM
 * limits re-registration using stored preferences, and UpdatePushTokenTask registers in the
 * background and stores the result; the shared updating flag keeps the two from overlapping.
 */
package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.Attribute;
import com.oblezo.android.pico.c2dm.C2dmIntentService;
import com.oblezo.android.pico.c2dm.CmpnsMessageHandler;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.gcm.json.BezeqMessage;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of GCMListener. Sets up CLRW when a GCM message arrives,
 * wraps the message in a CmpnsMessage object and sends it to C2dmIntentService.
 */
public class GCMWrapper implements GCMListener {

	/**
	 * Extra key read for keep-alive configuration pushes and copied into every XMPP CmpnsMessage.
	 */
	public static final String cmms_username = "userName";

	private static final String xmpp_jid = "jid";
	private static final String xmpp_roomId = "roomId";
	private static final String xmpp_body = "body";

	/**
	 * Maps the "type" extra, which onMessage checks before "messageType".
	 */
	public enum PushMessageType {
		OTHER(""), PUSH_INCOMING_CALL("c"), PUSH_MISSED_CALL("m");

		private final String value;

		private PushMessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Linear scan over all constants; a null or unmatched value returns OTHER, because
		 * getValue().equals(null) is false.
		 */
		public static PushMessageType findValue(String value) {
			for (PushMessageType messageType : PushMessageType.values()) {
				if (messageType.getValue().equals(value)) {
					return messageType;
				}
			}
			return PushMessageType.OTHER;
		}

	}

	public static final String PUSH_STATE_ACTION = "com.ixlator.android.cmpns.action.PUSH_STATE";

	private static final String voice_body = "body";
	private static final String voice_total_New = "totalNew";

	private static final String custom_body = "body";
	private static final String custom_url = "url";
	private static final String custom_title = "header";
	private static final String custom_message_id = "id";

	private static final String incoming_call_attribute_callerId = "callerId";
	public static final String incoming_call_attribute_callId = "callId";
	private static final String incoming_call_attribute_localTag = "localTag";
	private static final String incoming_call_attribute_remoteTag = "remoteTag";
	private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
	private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
	private static final String incoming_call_attribute_SswTransportType = "SswTransportType";
	
	/**
	 * Static and public, so any caller may set it; it is notified only on the messageType
	 * MISSED_CALL path, not when "type" is "m".
	 */
	public static MissedCallPushListener missedCallPushListener;

	private static final String PUSH_TYPE = "type";
	/**
	 * Public because these keys are copied from the push into every forwarded CmpnsMessage by
	 * setMessageAckParams.
	 */
	public static final String push_ack_ip = "push.ack.ip";
	public static final String push_ack_port = "push.ack.port";
	public static final String push_ack_protocol = "push.ack.protocol";

	/**
	 * Twelve hours in milliseconds: 12 * 3,600,000 = 43,200,000.
	 */
	private static final long UPDATE_TIME = 12 * (60 * 60 * 1000);
	private static GCMWrapper instance;
	/**
	 * True while a token update is in progress; initGCM sets it, and it is cleared by initGCM's
	 * throttled return, by doInBackground when the token is unchanged, and by onPostExecute.
	 */
	private boolean updating;

	private static final String TAG = "GCMWrapper";

	/**
	 * Lazily created singleton; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized GCMWrapper getInstance() {
		if (instance == null) {
			instance = new GCMWrapper();
		}
		return instance;
	}

	/**
	 * Reads the SIP user name and the minimum missed-call gap from CMS attributes and passes both
	 * to MissedCalls; LoginManager.getSipParams() must return non-null params.
	 */
	public static void initMissedCallParams() {
		SipParams sipParams = LoginManager.getSipParams();
		String userName = sipParams.getSipUserName();
		int minGapSec = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_MIN_MISSED_CALL_DURATION_GAP);
		MissedCalls.initMissedCallParams(AndroidAdapter.getContext(), userName, minGapSec);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {

	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");

	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message. Extras: " + intent.getExtras());

		// Runs for every push, before the payload is classified.
		LoginManager.setCLRW();
		XMPPAdapter xmpp = XMPPAdapter.getInstance();
		xmpp.setLocalJid();

		Bundle message = intent.getExtras();

		// check first whether the push is a BezeqMessage
		BezeqMessage bezeqMessage = new BezeqMessage(message);
		// A valid BezeqMessage ends handling here: it plays a sound and creates a commercial
		// message, and nothing is forwarded to C2dmIntentService.
		if (bezeqMessage.isValid()) {
			PicoUtils.playNitificationSound();
			CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.BEZEQ,
					bezeqMessage.messageId,
					bezeqMessage.action,
					bezeqMessage.text, // message
					bezeqMessage.title, // The title of the message
					bezeqMessage.url);
			
		} else {
			
			PushMessageType pushMessageType = PushMessageType.OTHER;

			// Parsed up front even though a "type" of "m" makes it unused.
			String cmpnsMessageTypeStr = message.getString("messageType");
			CmpnsMessageHandler.CmpnsMessageType cmpnsMessageType = CmpnsMessageHandler.CmpnsMessageType
					.findValue(cmpnsMessageTypeStr);
			
			// Any exception leaves pushMessageType at OTHER, so the messageType switch below
			// decides.
			try {
				pushMessageType = PushMessageType.findValue(message.getString(PUSH_TYPE));	
			} catch (Exception e) {}
			
			
			CmpnsMessage msg = null;
			
			// Only PUSH_MISSED_CALL has its own branch; for example "type" = "c" maps to
			// PUSH_INCOMING_CALL but still reaches the default branch and is routed by
			// messageType.
			switch (pushMessageType) {
			
			case PUSH_MISSED_CALL:
			{
				Log.d(TAG, "Pushed missed call");
				MissedCalls.startSyncMissedCalls(context, true, message);
				break;
			
			}

			default: {
				
				Log.d(TAG, "cmpnsMessageType: " + cmpnsMessageType);
				
				switch (cmpnsMessageType) {

				// Returns null when the push has no callerId, so nothing is forwarded.
				case INCOMING_CALL:
					msg = createIncomingCallMessageObject(message);
					break;

				// Notifies the listener with the "f" extra, then syncs missed calls; msg stays
				// null, so nothing is forwarded.
				case MISSED_CALL:
					Log.d(TAG, "Missed call via cmpns");
					if (missedCallPushListener != null) {
						String callerNumber = message.getString("f");
						missedCallPushListener.onMissedCall(callerNumber);
					}

					MissedCalls.startSyncMissedCalls(context, true, message);
					break;

				case XMPP_NEW_MESSAGE:
				case XMPP_NEW_JOINER:
				case XMPP_NEW_MESSAGE_MULTICHAT:
				case LNP:
					msg = createXMPPMessageObject(message);
					break;

				case NEW_VOICE_MESSAGE:
					msg = createVoiceMessageObject(message);
					break;

				// The CmpnsMessage is built only to read its attributes back. The early return
				// skips ack parameters and forwarding.
				case CUSTOME_MESSAGE:
					msg = createCustomMessageObject(message);
					CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER,
							msg.getAttribute(custom_message_id), msg.getAttribute("messageType"),
							msg.getAttribute(custom_body), // message
							msg.getAttribute(custom_title), // The title of the message
							msg.getAttribute(custom_url));
					return;

				case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:

					// The user name is updated before the reload, so the reloaded configuration
					// uses it.
					CmmsApi.updateUserName(message.getString(cmms_username));
					CmmsKeepAliveManager.reloadConfiguration();
					break;

				case LOCATION_UPDATE:

					LocationUpdater locationUpdater = LocationUpdater.getInstance();
					locationUpdater.processPush(message);
					break;

				// Any other messageType is treated as a possible incoming call; it is forwarded
				// only if callerId is present.
				default:
					msg = createIncomingCallMessageObject(message);
					break;
				}
				
				break;
			}
			}

			// Only the INCOMING_CALL, default, XMPP/LNP and voice branches can leave msg non-null.
			if (msg != null) {
				setMessageAckParams(message, msg);
				Log.d(TAG, "send cmpns message to reciver: " + msg);

				sendToReciver(context, msg);
			}
		}

	}

	/**
	 * Copies the three ack extras unchanged; a missing extra is added with a null value.
	 */
	private void setMessageAckParams(Bundle message, CmpnsMessage msg) {
		msg.addAttriubute(push_ack_ip, message.getString(push_ack_ip));
		msg.addAttriubute(push_ack_port, message.getString(push_ack_port));
		msg.addAttriubute(push_ack_protocol, message.getString(push_ack_protocol));
	}

	/**
	 * callerId decides whether this is a call push; the other six extras are copied as they are
	 * and may be null.
	 */
	private CmpnsMessage createIncomingCallMessageObject(Bundle message) {
		CmpnsMessage msg;
		String callerId = message.getString(incoming_call_attribute_callerId);
		if (callerId == null) {
			Log.d(TAG, "caller id is null. not a push call");
			msg = null;
		} else {
			msg = new CmpnsMessage("1", "2", "3");
			List<Attribute> attributes = new ArrayList<Attribute>();

			attributes.add(new Attribute(incoming_call_attribute_callId, message
					.getString(incoming_call_attribute_callId)));
			attributes.add(new Attribute(incoming_call_attribute_callerId,	message
					.getString(incoming_call_attribute_callerId)));
			attributes.add(new Attribute(incoming_call_attribute_localTag, message
					.getString(incoming_call_attribute_localTag)));
			attributes.add(new Attribute(incoming_call_attribute_remoteTag, message
					.getString(incoming_call_attribute_remoteTag)));
			attributes.add(new Attribute(incoming_call_attribute_MvpnsSipHost, message
					.getString(incoming_call_attribute_MvpnsSipHost)));
			attributes.add(new Attribute(incoming_call_attribute_MvpnsSipPort, message
					.getString(incoming_call_attribute_MvpnsSipPort)));
			attributes.add(new Attribute(incoming_call_attribute_SswTransportType, message
					.getString(incoming_call_attribute_SswTransportType)));

			msg.setAttribute(attributes);
		}
		return msg;
	}

	/**
	 * Copies body, header, url, id and messageType; onMessage reads them back by the same keys.
	 */
	private CmpnsMessage createCustomMessageObject(Bundle message) {
		CmpnsMessage msg;
		msg = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();

		attributes.add(new Attribute(custom_body, message.getString(custom_body)));
		attributes.add(new Attribute(custom_title, message.getString(custom_title)));
		attributes.add(new Attribute(custom_url, message.getString(custom_url)));
		attributes.add(new Attribute(custom_message_id,
				message.getString(custom_message_id)));
		attributes.add(new Attribute("messageType", message.getString("messageType")));

		msg.setAttribute(attributes);

		return msg;
	}

	/**
	 * Shared by XMPP_NEW_MESSAGE, XMPP_NEW_JOINER, XMPP_NEW_MESSAGE_MULTICHAT and LNP; missing
	 * keys become null values.
	 */
	private CmpnsMessage createXMPPMessageObject(Bundle message) {
		CmpnsMessage msg;
		msg = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();

		attributes.add(new Attribute(xmpp_jid, message.getString(xmpp_jid)));
		attributes.add(new Attribute(xmpp_roomId, message.getString(xmpp_roomId)));
		attributes.add(new Attribute(xmpp_body, message.getString(xmpp_body)));
		attributes.add(new Attribute("messageType", message.getString("messageType")));
		attributes.add(new Attribute(cmms_username, message.getString(cmms_username)));

		msg.setAttribute(attributes);

		return msg;
	}

	/**
	 * Copies the body, totalNew and messageType extras for a new voice message.
	 */
	private CmpnsMessage createVoiceMessageObject(Bundle message) {
		CmpnsMessage msg;
		msg = new CmpnsMessage("1", "2", "3");
		List<Attribute> attributes = new ArrayList<Attribute>();

		attributes.add(new Attribute(voice_body, message.getString(voice_body)));
		attributes.add(new Attribute(voice_total_New, message
				.getString(voice_total_New)));
		attributes.add(new Attribute("messageType", message.getString("messageType")));

		msg.setAttribute(attributes);

		return msg;
	}

	/**
	 * Takes the WakefulIntentService static lock before starting C2dmIntentService, which receives
	 * the message as JSON in the "message" extra. Any failure is only logged.
	 */
	private void sendToReciver(Context context, CmpnsMessage msg) {
		try {
			WakefulIntentService.acquireStaticLock(context);

			Intent i = new Intent(context, C2dmIntentService.class);
			i.putExtra("message", msg.toJsonString());
			context.startService(i);
		} catch (Exception e) {
			Log.e("CmpnsService", "Oops", e);
		}

	}

	@Override
	public void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification: " + total);

	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);

		return false;
	}

	public void initGCM() {
		initGCM(null);
	}

	/**
	 * Skips when GCM is disabled or an update is pending. With a stored token, it skips again if
	 * the last update was within twelve hours: 5 h elapsed returns; 13 h elapsed stamps now and
	 * starts the task. With no stored token, it starts the task without the time check.
	 */
	public void initGCM(GCMCallback callback) {
		if (!PicoUtils.getStringBoolean(R.string.enable_gcm)) {
			Log.d(TAG, "GCM no enabled");
		} else if (updating) {
			Log.d(TAG, "updating push token");
		} else {
			updating = true;
			String regid = Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
			if (regid != null) {
				long updateTime = Prefs2.getLong(Prefs2.PF.GCM_UPDATE_TIME);
				long now = System.currentTimeMillis();
				if ((now - updateTime) <= UPDATE_TIME) {
					Log.d(TAG, "initGCM wait");
					updating = false;
					return;
				} else {
					Prefs2.setLong(Prefs2.PF.GCM_UPDATE_TIME, now);
					Log.d(TAG, "initGCM check update");
				}
			}
			// Runs only after the checks above have passed.
			new UpdatePushTokenTask(callback).execute();
		}

	}
	
	public String getPushToken() {
		return Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
	}

	/**
	 * Inner class, so it reads and clears the outer updating flag.
	 */
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

		private static final String TAG = "GCMWrapper";
		
		private String regid;
		private boolean res;
		private GCMCallback callback;

		public UpdatePushTokenTask(GCMCallback callback) {
			this.callback = callback;
		}

		/**
		 * Runs on the main thread. With a token and success, it stores the time and token. With a
		 * token and failure, it clears the token and zeroes the time, so the next initGCM
		 * registers again without the time check. With no token, it only zeroes the time.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (regid != null) {
				if (res) {
					Log.d(TAG, "set push token:" + regid);
					Prefs2.setLong(Prefs2.PF.GCM_UPDATE_TIME, System.currentTimeMillis());
					Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, regid);
					Prefs.setDeviceRegistrationID(regid);
				} else {
					Log.d(TAG, "set push token failed");
					Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, null);
					Prefs2.setLong(Prefs2.PF.GCM_UPDATE_TIME, 0);
				}
			} else {
				Log.d(TAG, "failed to connect to GCM");
				Prefs2.setLong(Prefs2.PF.GCM_UPDATE_TIME, 0);
			}
			
			// Cleared before the callback, so a callback that calls initGCM is not blocked.
			updating = false;
			
			// The callback fires only when the task ran; initGCM's early returns never invoke it.
			if (callback != null) {
				callback.onFinish();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Context context = AndroidAdapter.getContext();
				String senderId = context.getString(R.string.c2dm_sender_id);
				// Register for Android push notifications
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String oldToken = Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
				Log.d(TAG, "senderId: " + senderId);
				Prefs2.setString(Prefs2.PF.C2DM_SENDER_ID, senderId);
				regid = gcm.register(senderId);
				Log.d(TAG, "regid: " + regid);
				if ((regid != null) && (!regid.equals(oldToken))) {
					Log.d(TAG, "push token changed!!!");
					CmmsApi.updatePushToken(regid);
				} else {
					Log.d(TAG, "no need to update push token");
					// Clears the flag early when the token is unchanged or null; onPostExecute
					// clears it again.
					updating = false;
				}
				res = true;
			} catch (JsonManagerException e) {
				Log.e(TAG, "CmmsApi - updatePushToken", e);
				res = false;
			} catch (IOException e) {
				Log.e(TAG, "updatePushToken", e);
				res = false;
			}

			return null;
		}
	}

	/**
	 * Called once after UpdatePushTokenTask finishes, whether registration succeeded or not.
	 */
	public static interface GCMCallback {
		public void onFinish();
	}
	
	public static interface MissedCallPushListener {
		public void onMissedCall(String number);
	}

}
