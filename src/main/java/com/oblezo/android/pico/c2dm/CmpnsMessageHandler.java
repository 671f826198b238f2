/*
 * Parses a JSON push payload into a CmpnsMessage, reads its messageType attribute, maps it to a
 * CmpnsMessageType by exact string match, and dispatches to a handler for that type. The boolean
 * given back to callers is true whenever a listed type reaches the end of the switch, even if its
 * handler chose not to act. It is false for null or unparsable messages and for unmatched types.
 * Incoming-call pushes take the longest path: policy checks, an optional background HTTP
 * acknowledgement, a session-limit check, then storing the call parameters in Prefs with a
 * 30-second expiry before starting the push-call flow or the start tab. Chat handlers gate their
 * notifications on preferences and per-contact mute times.
 */
package com.oblezo.android.pico.c2dm;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;

public class CmpnsMessageHandler {

	/**
	 * Added to the current time in handleCallMessage to form the expiry timestamp stored with the
	 * push-call parameters: 30 * 1000 = 30000 ms.
	 */
	private static final long PUSH_EXPERETION_TIME_FROM_PUSH_MSG = 30 * 1000; // 30sec
	/**
	 * Attribute key whose value selects the CmpnsMessageType in handleCmpnsMessage.
	 */
	public static final String message_type = "messageType";
	private static final String TAG = "CmpnsMessageHandler";
	/**
	 * Attribute keys read from an incoming-call push in handleCallMessage, logged and then handed
	 * to Prefs.setPushModeCallParams.
	 */
	private static final String incoming_call_attribute_callId = "callId";
	private static final String incoming_call_attribute_callerId= "callerId";
	private static final String incoming_call_attribute_localTag = "localTag";
	private static final String incoming_call_attribute_remoteTag = "remoteTag";
	private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
	private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
	private static final String incoming_call_attribute_SswTransportType = "SswTransportType";

	/**
	 * Returns null both for null input and when the CmpnsMessage constructor throws JSONException,
	 * so a caller cannot tell these apart; handleCmpnsMessage treats both as no message and
	 * returns false.
	 */
	public static CmpnsMessage getCmpnsMessage(String cmpnsMessageInJson) {
		CmpnsMessage cmpnsMessage = null;
		if (cmpnsMessageInJson == null) {
			Log.d(TAG, "no message body to use");
		} else {
			Log.d(TAG, "startApplication "+cmpnsMessageInJson);
			try {
				cmpnsMessage = new CmpnsMessage(cmpnsMessageInJson);

				Log.i(TAG, "Got a message of type " + cmpnsMessage.getDisplayType());
				Log.i(TAG, cmpnsMessage.toString());
			} catch (JSONException e) {
				Log.e(TAG, "Oops", e);
			}
		}
		return cmpnsMessage;
	}

	/**
	 * Entry point for raw JSON; it passes a fresh empty Intent to the overload below.
	 */
	public static boolean handleCmpnsMessage(String cmpnsMessageInJson, boolean isAppOpen) {
		boolean isRingInternaly = false;
		CmpnsMessage cmpnsMessage = getCmpnsMessage(cmpnsMessageInJson);
		Intent intent = new Intent();
		isRingInternaly = handleCmpnsMessage(cmpnsMessage, isAppOpen, intent);
		return isRingInternaly;
	}

	/**
	 * Result rules: a null message gives false, and OTHER or any type without a case (for example
	 * LOCATION_UPDATE) returns false straight from the switch. Every listed case breaks and
	 * reaches isRingInternaly = true. This includes XMPP_NEW_MESSAGE while the app is open and
	 * INCOMING_CALL when handleCallMessage is skipped.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public static boolean handleCmpnsMessage(CmpnsMessage cmpnsMessage, boolean isAppOpen, final Intent intent) {
        boolean isRingInternaly = false;
		// if we got a message
		if (cmpnsMessage != null) {
            boolean isDeviceIdleMode = false;
			// findValue falls back to OTHER for a missing or unknown type, so the switch never
			// receives null from it.
			CmpnsMessageType cmpnsMessageType = CmpnsMessageType.findValue(cmpnsMessage.getAttribute(message_type));
			Log.d(TAG, "cmpnsMessageType: "+cmpnsMessageType);
			switch (cmpnsMessageType) {
			case XMPP_NEW_MESSAGE:
                // Skipping here still counts as handled: the break leads to a true result.
                if (isAppOpen)// regular chat notification
                    break;
                handleXMPPMessage(cmpnsMessage);
				break;
			case XMPP_NEW_MESSAGE_MULTICHAT:
                handleXMPPMessageMultichat(cmpnsMessage);
                break;
			case XMPP_NEW_JOINER:
                handleXMPPNewJoiner(cmpnsMessage);
				break;
			case NEW_VOICE_MESSAGE:
                handleNewVoiceMessage(cmpnsMessage);
				break;
            case LNP:
                handleLnp(cmpnsMessage);
                break;
			case BALANCE_UPDATE:
                handleBalanceUpdate(cmpnsMessage);
				break;
			case NEW_SOCIAL_JOINER:
                handleNewSocialJonier(cmpnsMessage);
				break;
			case MISSED_CALL:
                handleMissedCall(cmpnsMessage);
				break;
			case INCOMING_CALL:
                // PowerManager.isDeviceIdleMode exists only from API 23, so on older devices the
                // idle flag stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pManager = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
                    isDeviceIdleMode = pManager.isDeviceIdleMode();
                }
                Log.i(TAG, "Received message: isDeviceIdleMode: " + isDeviceIdleMode);

                // The call is handled if the app is not open, or foreground push is enabled, or
                // push-when-not-registered is enabled and either the phone is not registered or
                // the device is idle. Example: the app is open, foreground push is off, the
                // not-registered flag is on, and the phone is registered but idle, so the call is
                // handled.
                if (!isAppOpen || PicoUtils.getStringBoolean(R.string.enable_foreground_push) ||
                        (PicoUtils.getStringBoolean(R.string.enable_push_when_not_registered) &&
                                (!MVPhoneCommands.isRegistered() || isDeviceIdleMode))) {
                    handleCallMessage(intent, cmpnsMessage);
                }
                break;
			case EXPIRREATION_WARNING:
                handleExpiratoinWarning(cmpnsMessage);
				break;
			case SOCIAL_CONNECTION_APPROVAL:
                handleSocialConnectionApproval(cmpnsMessage);
				break;
			case CUSTOME_MESSAGE:
                handleCostumeMessage(cmpnsMessage);
				break;
			case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:
				break;
			case OTHER:
			default:
				return isRingInternaly;
			}
			// Reached by every case that breaks out of the switch, whether or not its handler
			// acted.
			isRingInternaly = true;
		}
        return isRingInternaly;
    }


    /**
     * Stores the pushed user name through CmmsApi, then sets the PEERLESS_NLP flag before posting
     * the matching notification.
     */
    private static void handleLnp(CmpnsMessage cmpnsMessage) {
        String userName = cmpnsMessage.getAttribute("userName");
        CmmsApi.updateUserName(userName);
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
		NotificationUtils.getInstance().addNotificationNlp();

    }

    private static void handleNewVoiceMessage(CmpnsMessage cmpnsMessage) {
        String sNumberOfVoiceMessages = cmpnsMessage.getAttribute("totalNew");
        // Long.parseLong throws NumberFormatException for a missing or non-numeric totalNew.
        // Nothing here catches it, so it propagates out of handleCmpnsMessage.
        long numOfMissedCalls = Long.parseLong(sNumberOfVoiceMessages);
        NotificationUtils.getInstance().showNotificationNewVoicemail(true, numOfMissedCalls);
    }


    private static void handleCostumeMessage(CmpnsMessage cmpnsMessage) {
        String header = cmpnsMessage.getAttribute("header");
        String body = cmpnsMessage.getAttribute("body");
        String url = cmpnsMessage.getAttribute("url");

        // Builds a commercial message of type OTHER from the push header, body and url, with the
        // two nulls passed as given.
        CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, null, null, body, header, url);
    }

    private static void handleXMPPMessage(CmpnsMessage cmpnsMessage) {
        //Handle simple incoming XMPP message - create notification
        boolean isAlert = true;
        // The alert is suppressed when the UI is disabled, when chat notifications are off, or
        // when the contact is in the roster and the current time is at or before its muteUntil. A
        // contact missing from the roster never suppresses it.
        if (Prefs.getEnableApllicationOnModeChange()) {
            final String jid = cmpnsMessage.getAttribute("jid");
            final String body = cmpnsMessage.getAttribute("body");
            XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
            Log.d(TAG, "Notification CMPNS triggered");
            if (!XMPPAdapter.isUIEnabled() || !Prefs.getChatNotifications() ||
                    (contact != null && System.currentTimeMillis() <= contact.muteUntil)) {
                isAlert = false;
            }
            if (isAlert) {
                Log.d(TAG, "Playing notification in CMPNS");
                PicoUtils.playNitificationSound();
                NotificationUtils.getInstance().addNotificationXMPPNewMessage(jid, body);
            }
        }
    }

    private static void handleXMPPMessageMultichat(CmpnsMessage cmpnsMessage) {
        //Handle incoming XMPP group chat message - create notification
        boolean isAlert = true;
        if (Prefs.getEnableApllicationOnModeChange() && XMPPAdapter.isUIEnabled()) {
            String jid;
            // jid starts from the "jid" attribute in phone-style mode and from roomId otherwise.
            // If the room is not in the roster, it is replaced by "jid" in either mode.
            if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
                jid = cmpnsMessage.getAttribute("jid");
            } else {
                jid = cmpnsMessage.getAttribute("roomId");
            }
            final String roomId = cmpnsMessage.getAttribute("roomId");
            final String body = cmpnsMessage.getAttribute("body");
            // The roster lookup uses roomId, so muting is per room. Example: a room whose
            // muteUntil is in the future gets neither sound nor notification.
            XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(roomId);
            if (contact == null) {
                jid = cmpnsMessage.getAttribute("jid");
            } else if (System.currentTimeMillis() <= contact.muteUntil) {
                isAlert = false;
            }
            // The chat-notification preference is checked only after the mute test, unlike the
            // one-to-one handler, which folds it into the suppression condition.
            if (isAlert && Prefs.getChatNotifications()) {
                PicoUtils.playNitificationSound();
                NotificationUtils.getInstance().addNotificationXMPPNewMessage(jid, body, roomId);
            }
        }
    }

    /**
     * The "body" attribute carries the group name shown in the notification.
     */
    private static void handleXMPPNewJoiner(CmpnsMessage cmpnsMessage) {
        final String groupName = cmpnsMessage.getAttribute("body");
        PicoUtils.playNitificationSound();
        NotificationUtils.getInstance().addNotificationXMPPNewJoiner(groupName);
    }

    private static void handleBalanceUpdate(CmpnsMessage cmpnsMessage) {
        String amount = cmpnsMessage.getAttribute("amount");
        String balanceUnit = cmpnsMessage.getAttribute("currency");
        String expirationDate = cmpnsMessage.getAttribute("expirationDate");
        String eventType = cmpnsMessage.getAttribute("eventType");
        String eventIdentitfier = cmpnsMessage.getAttribute("eventIdentitfier");
        String eventCost = cmpnsMessage.getAttribute("eventCost");
    }

    private static void handleNewSocialJonier(CmpnsMessage cmpnsMessage) {
        String socialId = cmpnsMessage.getAttribute("socialId");
        String socialType = cmpnsMessage.getAttribute("socialType");
        String displayName = cmpnsMessage.getAttribute("socialName");
        String phone = cmpnsMessage.getAttribute("primaryPhoneNumber");
    }

    private static void handleMissedCall(CmpnsMessage cmpnsMessage) {
    }

    /**
     * Runs a chain of early returns: local connection policy, then VoIP policy, then the
     * hot-forwarding attribute (only when hot_mobile_enable is set). Next come the optional
     * acknowledgement, the session limit and the pending push-call check. Only then are the
     * parameters stored and the call started. The acknowledgement is sent before the session-limit
     * check, so a push can be acknowledged and still be dropped.
     */
    public static void handleCallMessage(final Intent intent, final CmpnsMessage cmpnsMessage) {
		if (ConnectionManager.isLocalConnectionPolicyEnabled() == true && ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()) == false) {
			Log.d(TAG, "push call stopped, local connection policy does not allow login");
			return;
		}
		if (ConnectionManager.checkVoipPolicy() != ConnectionManager.VoipPolicyResult.ALLOWED) {
			Log.d(TAG, "Login stopped, voip policy does not allow login");
			return;
		}
        if (PicoUtils.getStringBoolean(R.string.hot_mobile_enable)) {
			boolean isHotforwardingEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOT_FORWARDING);

			if (!isHotforwardingEnabled) {
				Log.i(TAG, "hotmobile forwarding disabled");
				return;
			}
		}

		final String callId = cmpnsMessage.getAttribute(incoming_call_attribute_callId);
        final String pushAckIp = cmpnsMessage.getAttribute("push.ack.ip");
        if (pushAckIp!=null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String pushAckPort = cmpnsMessage.getAttribute("push.ack.port");
                    String pushAckProtocol = cmpnsMessage.getAttribute("push.ack.protocol");
                    String urlStr = pushAckProtocol + "://" + pushAckIp + ":" + pushAckPort + "/push/ack?callID=" + callId;
                    Log.d(TAG, "start pushAck: " + urlStr);
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
                        con.setRequestMethod("POST");
                        con.connect();
                        // getResponseCode waits for the server's reply. IOExceptions are only
                        // logged, so call setup does not depend on the acknowledgement.
                        Log.d(TAG, "pushAck responseCode: " + con.getResponseCode());
                        Log.d(TAG, "pushAck responseMessage: " + con.getResponseMessage());
                    } catch (IOException e) {
                        Log.e(TAG, "error push ack", e);
                    }
                }
            }).start();
        }
        // The nr_of_sip_sessions resource is parsed as an integer, and only an exact match with
        // the current session count drops the push. Integer.valueOf throws NumberFormatException
        // if the resource is not numeric.
        if (MVPhoneCommands.getSessions().size() == Integer.valueOf(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions))) {
            Log.d(TAG, "reached to the limit of sessions");
            return;
        }
        final String callerId = cmpnsMessage.getAttribute(incoming_call_attribute_callerId);
        final String from = cmpnsMessage.getAttribute(incoming_call_attribute_localTag);
        final String to = cmpnsMessage.getAttribute(incoming_call_attribute_remoteTag);
		final String MvpnsSipHost = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipHost);
		final String MvpnsSipPort = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipPort);
		final String transportType = cmpnsMessage.getAttribute(incoming_call_attribute_SswTransportType);

        Log.d(TAG, "callId " + callId);
        Log.d(TAG, "callerId " + callerId);
        Log.d(TAG, "from " + from);
        Log.d(TAG, "to " + to);
        Log.d(TAG, "MvpnsSipHost " + MvpnsSipHost);
        Log.d(TAG, "MvpnsSipPort " + MvpnsSipPort);
        Log.d(TAG, "transportType " + transportType);
        // A pending push call normally blocks a new one. In the secure client, the flag is cleared
        // instead and the new call goes ahead.
        if (Prefs.getPushModeCallState() == true) {
            // in security client we are starting the call anyway
            if (!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                Log.d(TAG, "Already in push call");
                return;
            } else {
                Prefs.setPushModeCallState(false);
            }
        }
        Log.d(TAG, "check app");
        // For non-secure clients, the active-call lock is taken and the keyguard disabled before
        // the call UI starts; both are undone at the end of the method.
        if (!PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            BaseToolbarActivity.acquireActiveCallLock();
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());
        }
        // Example: a push handled at time T ms stores an expiry of T + 30000.
        Date pushExpirationDate = new Date(new Date().getTime() + PUSH_EXPERETION_TIME_FROM_PUSH_MSG);
        Prefs.setPushModeCallParams(callId, callerId, from, to, MvpnsSipHost, MvpnsSipPort, transportType, pushExpirationDate.getTime());
        Prefs.setPushMode(true);
        Log.d(TAG, "check app state: " + Prefs.isAppOpen());
        // When the app is open or this is the secure client, the call is marked as foreground,
        // PhApp is initialised and the push call starts directly. Otherwise the start tab is
        // opened with no bundle.
        if (Prefs.isAppOpen() || PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            Log.d(TAG, "handleCallMessage startPushCall");
            Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, true);
            PhApp.init();
            BasePicoStart.startPushCall();
        } else {
            PicoStartTab.startTabWithBundle(null, null);
        }

        // Runs after either branch above has requested the call start.
        GUIUtils.enableKeyguard(AndroidAdapter.getContext());
        BaseToolbarActivity.releaseActiveCallLock();
        GUIUtils.enableKeyguard(AndroidAdapter.getContext());
    }

	private static void handleExpiratoinWarning(CmpnsMessage cmpnsMessage) {
		String warningDays = cmpnsMessage.getAttribute("remainingDays");
		String warningDate = cmpnsMessage.getAttribute("eventDate");
	}

	private static void handleSocialConnectionApproval(CmpnsMessage cmpnsMessage) {
		String joinerDisplayName = cmpnsMessage.getAttribute("body");
	}

	/**
	 * Each constant carries the wire value of the messageType attribute that selects it.
	 */
	public enum CmpnsMessageType {
		OTHER(""),
		XMPP_NEW_JOINER("c.a.n.n.j"),
		XMPP_NEW_MESSAGE("c.a.n.i.m"),
		XMPP_NEW_MESSAGE_MULTICHAT("c.a.n.i.m.m"),
		NEW_VOICE_MESSAGE("c.a.n.m.w"),
		BALANCE_UPDATE("c.a.n.b"),
		NEW_SOCIAL_JOINER("c.a.n.n.j.s"),
		MISSED_CALL("c.a.n.m.c"),
		INCOMING_CALL("c.a.n.i.c"),
		EXPIRREATION_WARNING("c.a.n.s.e.w"),
		SOCIAL_CONNECTION_APPROVAL("c.a.n.s.p.a"),
		CUSTOME_MESSAGE("c.a.n.c"),
		KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE("c.a.n.r.c"),
		LOCATION_UPDATE("c.a.n.r.l.u"),
        LNP("c.a.n.l");

		private final String value;

		private CmpnsMessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Scans values() in declaration order and returns the first exact, case-sensitive match.
		 * Null or unmatched input returns OTHER.
		 */
		public static CmpnsMessageType findValue(String value) {
			for (CmpnsMessageType type : CmpnsMessageType.values()) {
				if (type.value.equals(value))
					return type;
			}
			return OTHER;
		}
	}

}
