/*
 * Runs the VoIP phone on top of the miniphone Phone singleton and also receives that singleton's
 * callbacks, since the one private instance is registered as its PhoneListener. Setup comes first:
 * initPhone configures the SIP stack, TLS and codecs and calls phone.init(). setNet binds the
 * local addresses and DNS servers, addAccount or updateAccount install the account, and login
 * registers it. Call commands (call, accept, hold, hangup, transfer, mute, DTMF) act on sessions
 * found by their Call-ID. Callbacks such as changedRTP, callProgress, incomingSession and
 * terminated then start and stop the media and drive the UI. All state is static and shared, and
 * each session keeps its SessionCallInfo in the "SESSION_KEY" property.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;

import com.oblezo.android.engine.SessionCallInfo.CallState;
import com.oblezo.android.engine.SessionCallInfo.RTPState;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AlarmScheduledExecutorService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AcAudioManager.AudioRoute;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.MediaRTPSessions;
import com.oblezo.android.media.RTPSession;
import com.oblezo.android.media.RTPSession.RTPSessionType;
import com.oblezo.android.media.VideoCodec;
import com.oblezo.android.media.VideoCodec.CODEC_MIME;
import com.oblezo.android.media.VideoCodecList;
import com.oblezo.android.media.VideoEngine.VideoStateByUser;
import com.oblezo.android.media.VideoRTPSession;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.BuildInfo;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PhoneIntentActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VideoBaseActivity;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.bluetooth.Bluetooth;
import com.oblezo.android.pico.codecs.CodecEntry;
import com.oblezo.android.pico.codecs.CodecEntry.CODEC_TYPE;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.policy.RegCallPolicy;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PEF;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.trustmanager.TlsTrustManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler.StunResult;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.GeolocationCallback;
import com.oblezo.miniphone.GeolocationData;
import com.oblezo.miniphone.IncomingMessageCallback;
import com.oblezo.miniphone.MWICallback;
import com.oblezo.miniphone.MWIParser;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.MiniphoneUtils.CallType;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.RegistrationClient;
import com.oblezo.miniphone.ReinviteDoneCallback;
import com.oblezo.miniphone.STUNCallback;
import com.oblezo.miniphone.STUNSessionType;
import com.oblezo.miniphone.Session;
import com.oblezo.miniphone.TransferCallbacks;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.network.NetworkUtils.ConnectionState;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.SDPUtil;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Diversion;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.Replaces;
import com.oblezo.sip.stack.message.SipAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

/**
 * Every member the app calls is static; the single private instance exists only to be handed to
 * phone.setPhoneListener, so the callback methods below run on that instance.
 */
public class MVPhoneCommands implements PhoneListener {

    private static final String TAG = "PhoneCommands";
    /**
     * Set to true in terminated when a call ends with reason code 1. It is set back to false when
     * a later call outlives the SIP-ALG timeout plus interval while its channel stayed active.
     */
    public static boolean isSipAlgNetwork = false;
    /**
     * Wall-clock millis when an outgoing call got its 200 OK. terminated resets it to -1 and
     * measures call length from it.
     */
    public static long sipAlgCallStartTime = -1;
    /**
     * Read and cleared when a received call is logged, which turns that call into a missed call.
     * terminated also uses it to keep isSipAlgNetwork set.
     */
    public static boolean channelNotActiveFlag;
    public static String transferModeNumber;
    static SipMessage sipMessage;
    static SipHeader sipHeader;
    private static String currentSessionUserNamePushCall;
    /**
     * Cache from dialog Call-ID to address-book display name, filled by getSipContactDisplayName.
     * Only names that were found are stored.
     */
    public static HashMap<String, String> sipContactDisplayNameList = new HashMap<String, String>();
    /**
     * The one listener instance; hangup and hangupAll also call terminated on it directly.
     */
    private static MVPhoneCommands mvPhoneCommands = new MVPhoneCommands();
    private static Phone phone = Phone.instance();
    private static boolean inGSMCall;
    public static boolean terminatedCallFlag = false;
    private static boolean isInitialized = false;
    public static Account pushAccount;
    public static boolean muteState = false;
    /**
     * Monitor that changedRTP notifies after it handles a hold or any RTP change, waking a thread
     * that waits for the hold or unhold to finish.
     */
    private final static Object holdUnholdFlag = new Object();
    /**
     * -1 means the ringer and vibrate modes were not saved, so restoreNativeSettings leaves them
     * as they are.
     */
    private static int lastRingMode = -1;
    private static int lastvibrateMode = -1;
    /**
     * The last values given to setNet; isNetChanged compares against them so that an unchanged
     * network skips rebinding the stack.
     */
    private static Transport lastTransport;
    private static InetAddress lastLocalHost;
    private static InetAddress lastDnsHost1;
    private static InetAddress lastDnsHost2;
    private static boolean isRegistered = false;
    /**
     * Session that setCurrentSession chose; it can differ from getActiveSession, which scans the
     * sessions live.
     */
    private static Session currentSession;
    private static final int BUSY_SIGNAL = 486;
    public static final String SESSION_PROPERTY_CALL_START_TIME = "session_property_call_start_time";
    private static final String SIP_MESSAGE_ID = "SIP_MESSAGE_ID";
    private static final String ORIGINAL_NUMBER = "original_number";
    public static final String VIDEO_ACTIVE_ATTRIBUTE = "ac_video-active";
    public static int AVP_MAP = 0;
    public static int AVPF_MAP = 1;
    public static int SAVP_MAP = 2;
    public static int SAVPf_MAP = 3;
    /**
     * De-duplicates incoming SIP MESSAGEs by their SIP_MESSAGE_ID header before handing them to
     * RemoteClientManager. Messages without that header are ignored. The new ID is stored before
     * the compare, so a resend with the same ID (last "42", new "42") is dropped, while any
     * different ID is handled.
     */
    private static IncomingMessageCallback incomingMessageCallback = new IncomingMessageCallback() {
        public void incomingMessage(Account account, SipMessage sipmessage) {
            Log.d(TAG, "incomingMessage account: " + account
                    + " sipmessage: " + sipmessage);

            try {

                String LastSipMessageCallid = Prefs2.getString(PF.LAST_SIP_MESSAGE_CALLID);
                SipHeader sipMessageidHeader = sipmessage.getHeader(SIP_MESSAGE_ID, true);
                if (sipMessageidHeader != null) {
                    Prefs2.setString(PF.LAST_SIP_MESSAGE_CALLID, sipMessageidHeader.getBody());
                    if (LastSipMessageCallid == null || !LastSipMessageCallid.equals(sipMessageidHeader.getBody())) {
                        RemoteClientManager.handleSipMessage(sipmessage);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * A null argument means "pick the first remaining session". If there are none, currentSession
     * becomes null. The activeCallsChange notice fires only when the chosen session equals the one
     * already current.
     */
    public static void setCurrentSession(Session session) {

        if (session == null) {
            List<Session> sessions = phone.getSessions();
            if (sessions.size() > 0) {
                session = sessions.get(0);
            }
        }

        Log.e(TAG, "setCurrentSession: " + session);

        if (currentSession == session) {
            CallBackHandler.activeCallsChange();
        }

        currentSession = session;
    }

    public static Session getCurrentSession() {

        Log.e(TAG, "getCurrentSession: " + currentSession);

        return currentSession;
    }

    private MVPhoneCommands() {
        super();
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    public static void setRegisteredState(boolean isRegistered) {
        MVPhoneCommands.isRegistered = isRegistered;
        OutCallReceiver.initCallInterception();
    }

    /**
     * True while any session exists, whether it is ringing, active or held.
     */
    public static boolean isAllredyInActiveCall() {
        return (getSessions().size() > 0);
    }

    public static boolean isInMultipleCallMode() {

        return getSessions().size() > 1;
    }

    /**
     * Always returns the first account. An empty account list, or any other failure inside the
     * lookup, is turned into IllegalStateException.
     */
    public static Account getAccount() {
        try {
            return phone.getAccounts() == null ? null : phone.getAccounts().get(0);
        } catch (Throwable e) {
            throw new IllegalStateException("account did not set");
        }
    }

    public static void clearAccounts() {
        try {
            phone.clearAccounts();
        } catch (Throwable e) {
            Log.e("PhoneCommands", " clearAccounts() error = : " + e);
        }
    }

    /**
     * In a conference every session is muted together so that no leg keeps sending audio. Outside
     * one, the first active session is used, and it may be held (getActiveSession(true)).
     * muteState records the request even when no session was found.
     */
    public static void setMute(boolean mute) {
        if (isInConference()) {
            List<Session> sessions = phone.getSessions();
            for (Session session : sessions) {
                setMute(session, mute);
            }
        } else {
            setMute(getActiveSession(true), mute);
        }
        muteState = mute;
    }

    /**
     * Mutes the RTP streams only when the flag in SessionCallInfo actually changes, so a repeated
     * request does no media work. If the session has no SessionCallInfo, the exception is caught
     * with muteChanged still true, and the RTP sessions are set anyway.
     */
    public static void setMute(Session session, boolean mute) {

        Log.d("PhoneCommands", "Setmute: " + mute);

        if (session != null) {
            boolean muteChanged = true;
            try {
                SessionCallInfo callInfo = getSessionCallInfo(session);
                Log.d("PhoneCommands", "callInfo: " + mute);

                if (mute != callInfo.getMute()) {
                    callInfo.setMute(mute);
                } else {
                    muteChanged = false;
                }
            } catch (Exception e) {
                Log.d("PhoneCommands", "oops" + e.getMessage());
            }
            MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
            if (sessions != null && muteChanged) {
                List<RTPSession> rtpSessionsList = sessions.getRTPSessionsList();
                for (RTPSession rtpSession : rtpSessionsList) {
                    rtpSession.setMute(mute);
                    muteState = mute;
                }
            }
        }

    }

    /**
     * Always 0; callers get no per-session channel from here.
     */
    public static int getActiveVideoChannel() {

        return 0;
    }

    /**
     * Returns the channel of the first VideoRTPSession in the session's media, or -1 when there is
     * no session, no media or no video stream.
     */
    private static int getVideoChannel(Session session) {

        Log.d("PhoneCommands", "getVideoChannel");

        if (session != null) {
            MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
            if (sessions != null) {
                List<RTPSession> sessionsList = sessions.getRTPSessionsList();
                for (RTPSession s : sessionsList) {
                    if (s instanceof VideoRTPSession) {
                        return s.getChannel();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Sends one DTMF event on the session with this Call-ID. The last AudioRTPSession in the media
     * list is used. An unknown dialog does nothing, while an index outside 0..15 throws even if
     * the session has no audio stream. The send mode then chooses between RTP (inband or
     * out-of-band) and a SIP INFO.
     */
    public static void sendDtmf(String dialogId, int dtmfIndex) {
        RTPSession rtpSession = null;
        Session currentSession = getSession(dialogId);

        if (currentSession != null) {
            MediaRTPSessions sessions = (MediaRTPSessions) currentSession.getMedia();
            if (sessions != null) {
                List<RTPSession> sessionsList = sessions.getRTPSessionsList();
                for (RTPSession tmprtpSession : sessionsList) {
                    if (tmprtpSession instanceof AudioRTPSession) {
                        rtpSession = tmprtpSession;
                    }
                }
            }
            // Sixteen events are accepted, index 0 through 15.
            if (dtmfIndex < 0 || dtmfIndex > 15) {
                throw new IllegalArgumentException("wrong dtmfIndex " + dtmfIndex);
            }
            if (rtpSession != null) {
                // The CMS value comes first. -1 means unset, and then the resource default is
                // used. If that also fails to parse, 70 is used.
                int dtmfDuration = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.DTMF_DURATION);
                if (dtmfDuration == -1) {
                    try {
                        dtmfDuration = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.default_dtmf_duration));
                    } catch (Exception e) {
                        Log.e("PhoneCommands", "can't get dtmf duration from cmms or configuration file");
                        dtmfDuration = 70;
                    }
                }
                DistributionEnums.DtmfSendMode dtmfSendModeFromCMS = getDtmfSendModeFromCMS(false);
                switch (dtmfSendModeFromCMS) {
                    case RTP_OUTOFBAND:
                    case RTP_INBAND:
                        rtpSession.sendDtmf(dtmfIndex, dtmfDuration);
                        break;
                    case SIP:
                        try {
                            currentSession.sendInfoDtmf(dtmfIndex, dtmfDuration);
                        } catch (SipException e) {
                            Log.e("PhoneCommands", "Error sending DTMF in SIP MESSAGE", e);
                        }
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Remembered only for the fallback modes chosen in getDtmfSendModeFromCMS. terminated clears
     * it when the last session ends, so the next call decides again.
     */
    private static DtmfSendMode currentDtmfSendMode;

    /**
     * A cached fallback wins. Otherwise, if the active session negotiated no DTMF codec now or
     * before (and this is not the negotiation case), inband RTP is chosen. If DTMF was negotiated,
     * the mode from LoginManager.getClrw().getCc().getDsm() is used, or out-of-band RTP when any
     * link of that chain is null. Any exception, such as no active session, also caches inband.
     * The value from CMS is never cached.
     */
    private static DtmfSendMode getDtmfSendModeFromCMS(boolean isNegotiationStateForSendingDtmf) {
        DtmfSendMode dtmfSendModeFromCMS;
        if (currentDtmfSendMode != null) {
            dtmfSendModeFromCMS = currentDtmfSendMode;
        } else {
            Session currentSession;
            try {
                currentSession = getActiveSession();
                List<UsingCodec> dtmfNow = currentSession.getUsingDtmfCodecs(true);
                List<UsingCodec> dtmfPrev = currentSession.getUsingDtmfCodecs(false);
                if (dtmfNow.size() == 0 && !isNegotiationStateForSendingDtmf && dtmfPrev.size() == 0) {
                    currentDtmfSendMode = DtmfSendMode.RTP_INBAND;
                    dtmfSendModeFromCMS = DtmfSendMode.RTP_INBAND;
                } else {
                    if (LoginManager.getClrw() == null || LoginManager.getClrw().getCc() == null
                            || LoginManager.getClrw().getCc().getDsm() == null) {
                        currentDtmfSendMode = DtmfSendMode.RTP_OUTOFBAND;
                        dtmfSendModeFromCMS = DtmfSendMode.RTP_OUTOFBAND;
                    } else {
                        dtmfSendModeFromCMS = LoginManager.getClrw().getCc().getDsm();
                    }
                }
            } catch (Exception e1) {
                currentDtmfSendMode = DtmfSendMode.RTP_INBAND;
                dtmfSendModeFromCMS = DtmfSendMode.RTP_INBAND;
            }
        }

        return dtmfSendModeFromCMS;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null address.
     */
    private static boolean equalsHost(InetAddress host1, InetAddress host2) {
        return host1 == null ? host2 == null : host1.equals(host2);
    }

    public static boolean isPhoneInitialized() {
        return isInitialized;
    }

    public static void setPhoneInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * True once setNet has stored a non-null local address; reLogin makes it false again.
     */
    public static boolean isNetInitialized() {
        return lastLocalHost != null;
    }

    public static boolean isAccountSet() {
        return phone.getAccounts().size() > 0;
    }

    /**
     * The transport is compared by reference and the addresses by equals. A change in any of local
     * host, transport or either DNS server counts as a network change.
     */
    public static boolean isNetChanged(Transport transport, InetAddress localHost, InetAddress dnsHost1, InetAddress dnsHost2) {
        Log.d(TAG, "lastLocalHost" + lastLocalHost);
        Log.d(TAG, "localHost" + localHost);
        return (!equalsHost(localHost, lastLocalHost) || lastTransport != transport || !equalsHost(dnsHost1, lastDnsHost1) || !equalsHost(dnsHost2, lastDnsHost2));
    }

    /**
     * Rebinds the SIP stack only when isNetChanged reports a difference, and returns whether it
     * did. The first NetConfig entry gives the primary local address and a second entry gives the
     * IPv6 one. Registration clients are closed and proxy transport info is reset so that the
     * accounts reconnect from the new address. The last* fields are written only at the end, so a
     * SipException thrown midway leaves the old values and the next call tries again.
     */
    public static synchronized boolean setNet(Transport transport, ArrayList<NetConfig> list, InetAddress dnsHost1, InetAddress dnsHost2) throws SipException {
        InetAddress localHost = null;
        if (list != null && list.size() != 0) {
            localHost = list.get(0).getLocalIP();
        }
        boolean result;

        if (!isNetChanged(transport, localHost, dnsHost1, dnsHost2)) {
            Log.d(TAG, "setNet !isNetChanged");
            result = false;
        } else {
            Log.d(TAG, "init" + " transport=" + transport + " localHost=" + localHost + " dnsHost=" + dnsHost1 + "," + dnsHost2);

            if (!PicoUtils.getStringBoolean(R.string.use_native_trust_manager)) {
                // set certificate validation only if flag is false
                TlsTransport.setCustomTrustManager(new TlsTrustManager());
            }

            // either a single port or a "first-last" range to pick a random port from
            String udpPort = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.SIP_SRC_PORT);
            int srcPort = -1;

            if (udpPort != null && !udpPort.equals("")) {
                try {
                    // A plain number is used as is. For a range such as "1000-1010", the catch
                    // picks 1000 plus nextInt(10), which gives 1000..1009, so the last port is
                    // never chosen. The range must have last greater than first, because nextInt
                    // needs a positive bound.
                    srcPort = Integer.valueOf(udpPort);
                } catch (Throwable e) {
                    String[] arr = udpPort.split("-");
                    srcPort = (Integer.valueOf(arr[0]) + new Random().nextInt(Integer.valueOf(arr[1]) - Integer.valueOf(arr[0])));
                }
            }

            // An unset or empty attribute leaves -1, and 0 is passed on instead.
            if (srcPort == -1) {
                srcPort = 0;
            }

            InetAddress localHostIPv6 = null;

            if (list != null && list.size() > 1) {
                localHostIPv6 = list.get(1).getLocalIP();
            }

            phone.setNetwork(localHost, localHostIPv6, srcPort, transport);

            phone.closeAccountsRegistrationClients();

            phone.resetAccountsProxyTI();

            // The DNS servers are listed in order: the first, then the second if present, then
            // fixed fallback resolvers, all as one comma list in the dns.server system property.
            // ResolverConfig.refresh() and Lookup.refreshDefault() then make dnsjava read the new
            // setting. With no first DNS host, the property is not changed.
            if (dnsHost1 != null) {
                String dnsServer = dnsHost1.getHostAddress();
                if (dnsHost2 != null) {
                    dnsServer += "," + dnsHost2.getHostAddress();
                }
                dnsServer += ",8.8.8.8,8.8.4.4,2001:4860:4860::8888";
                System.setProperty("dns.server", dnsServer);
            }

            System.setProperty("dnsjava.options", "verboseexceptions,verbosesec,verbosecache,verbosemsg,verbose");
            ResolverConfig.refresh();
            Lookup.refreshDefault();

            lastLocalHost = localHost;
            lastTransport = transport;
            lastDnsHost1 = dnsHost1;
            lastDnsHost2 = dnsHost2;
            result = true;
        }
        return result;
    }

    /**
     * Sets the static SIP stack configuration, TLS material, listeners, codecs and session limits
     * before phone.init(). It then sets the per-phone options that follow init: RTP port, user
     * agent, registration expiry, timeouts and geolocation. isInitialized becomes true only if
     * none of these steps threw.
     */
    public static void initPhone() throws SipException {

        SipConfiguration.setUdpQueueMaxSize(200);
        SipConfiguration.setMinUdpParsers(2);
        SipConfiguration.setMaxUdpParsers(10);
        SipConfiguration.setMaxTcpConnections(10);
        SipConfiguration.setMaxTlsConnections(10);

        SipConfiguration.setTimerThreads(5);

        SipConfiguration.setViaRPortCheck(true);

        if (PicoUtils.getStringBoolean(R.string.set_use_qop_without_quotes)) {
            DigestCredential.setUseQopWithoutQuotes(true);
        }

        // The CMS expiry in seconds is turned into a TCP keepalive of three times that many
        // millis, for example 600 becomes 1,800,000 ms. -1 from the helper means no keepalive is
        // set.
        int registerExpires = getSipRegisterExpiresFromCms();
        if (registerExpires != -1) {
            registerExpires *= 1000 * 3;
            Log.d(TAG, "setTcpKeepAlive: " + registerExpires + "millisec");
            SipConfiguration.setTcpKeepAlive(registerExpires);
        }

        String receivedTrafficClass = AndroidAdapter.getContext().getResources().getString(R.string.udp_traffic_class);
        int udpTrafficClass = Integer.valueOf(receivedTrafficClass);
        SipConfiguration.setUdpTrafficClass(udpTrafficClass);

        SipConfiguration.setNatTraversalContact(true);

        SipDnsResolver.setTimeout(10);

        TransportManager.setResolver(new SipDnsResolver());

        // With the alarm-based executor, SIP timers run on AlarmScheduledExecutorService, and the
        // max delay is set to 0 there.
        if (PicoUtils.getStringBoolean(R.string.use_alarm_schedule)) {
            SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
            SipTimer.setMaxDelayMs(0);
        }

        initTls();

        phone.setPhoneListener(mvPhoneCommands);

        phone.setTransferCallbacks(transferCallbacks);

        phone.setSTUNCallback(stunCallBack);

        // The secure PoC client may hold one session more than the normal maximum; incomingSession
        // relies on this to hang up the active call and still handle the new one.
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            phone.setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions() + 1);
        } else {
            phone.setMaxOpenSessions(PicoUtils.getMaxNrOfSipSessions());
        }
        updateVideoCodecList();
        phone.init();
        phone.setUseNewKeysForEachReinvite(PicoUtils.getStringBoolean(R.string.srtp_key_per_stream));

        // even RTP first port inside the configured range
        Random random = new Random();
        // Picks an even offset inside the configured RTP range. For first 10000 and last 10100,
        // the span is 100 and nextInt(50)*2 gives 0..98, so the first port is 10000..10098. The
        // span must be at least 2, because nextInt needs a positive bound.
        int firstPortRange = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.rtp_first_port_range));
        int lastPortRange = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.rtp_last_port_range));
        lastPortRange = lastPortRange - firstPortRange;
        Phone.instance().setRtpFirstPort(random.nextInt(lastPortRange / 2) * 2 + firstPortRange);

        phone.setAlwaysCallChangedRTP(false);

        phone.setIgnoreRemotePTime(!CodecUtils.getEnableRemotePtime());

        Log.d("TAG", "ignore remote ptime = " + !CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CMS_ENABLE_REMOTE_PTIME));
        phone.setAllowUpdate(true);

        String addToTag = AndroidAdapter.getContext().getString(R.string.add_to_tag_to_ringing);
        phone.setAddToTagInRinging(addToTag.equals("1") ? true : false);

        String appName = AndroidAdapter.getContext().getString(R.string.desktop_name);
        // The user agent is built from the app name, version plus build number, "Android" and the
        // OS release. Hyphens and spaces in the release become underscores so the dashes between
        // fields stay unambiguous.
        String version = DeviceUtils.getVersionName(AndroidAdapter.getContext()) + "."
                + AndroidAdapter.getContext().getString(R.string.BUILD_NUMBER_RES);
        String os = Build.VERSION.RELEASE;
        os = os.replace('-', '_');
        os = os.replace(' ', '_');
        String userAgent = "MV-" + appName + "-" + version + "-" + "Android" + "-" + os;
        Phone.setUserAgent(userAgent);

        setRegistrationFailoverDelay();

        // When the stack asks for a network reset, it runs reLogin. That does nothing while
        // registered, and any error is only logged.
        phone.setResetNetworkConnection(new Runnable() {

            public void run() {
                try {
                    Log.d(TAG, "Reset network connection");
                    reLogin();
                } catch (Throwable e) {
                    Log.e(TAG, "cannot reset network connection", e);
                }
            }
        });

        // "0" means no override. A preference flag forces "0". Any other value is parsed as the
        // expiry, and 45 is used if it is not a number.
        String overrideExpires = AndroidAdapter.getContext().getResources().getString(R.string.override_register_expires);
        if (Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED)) {
            overrideExpires = "0";
        }

        Log.d(TAG, "override expires = " + overrideExpires);

        if (!"0".equals(overrideExpires)) {
            int overrideExpiresInt = 45;
            try {
                overrideExpiresInt = Integer.parseInt(overrideExpires);
            } catch (NumberFormatException e) {
                Log.e(TAG, "wrong format of 'override_register_expires' flag, must be number");
            }

            RegistrationClient.setOverrideExpires(overrideExpiresInt);
        }
        phone.setIncomingMessageCallback(incomingMessageCallback);

        if (PicoUtils.getStringBoolean(R.string.sip_instance_id)) {
            Log.d(TAG, "set sip instance");
            // When enabled, the SIP instance ID comes from the device IMEI, with reg-id "1".
            String sipInstanceId = PicoUtils.getIMEI(AndroidAdapter.getContext());
            RegistrationClient.setSipInstance(sipInstanceId);
            RegistrationClient.setRegId("1");
        }

        boolean useUnregisterWildCardContact = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SIP_USE_UNREGISTER_WILDCARD);

        Log.d(TAG, "useUnregisterWildCardContact: " + useUnregisterWildCardContact);
        RegistrationClient.setUnregisterWildcardContact(useUnregisterWildCardContact);

        if (PicoUtils.getStringBoolean(R.string.use_connection_failed_relogin)) {
            Log.d(TAG, "setUseConnectionFailedRelogin");
            RegistrationClient.setUseConnectionFailedRelogin(true);
        }

        // The CMS value is taken first, then the resource value when CMS gives -1. The result is
        // in seconds and turned into millis, for example 10 becomes 10000. If both are -1, no
        // custom timeout is set.
        int registerWaitTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_REGISTER_WAIT_TIMEOUT);

        Log.d(TAG, "registerWaitTimeout1: " + registerWaitTimeout);
        if (registerWaitTimeout == -1) {
            registerWaitTimeout = PicoUtils.getStringInteger(R.string.sip_register_wait_timeout);
        }
        Log.d(TAG, "registerWaitTimeout2: " + registerWaitTimeout);

        if (registerWaitTimeout != -1) {
            RegistrationClient.setCustomResponseTimeout(registerWaitTimeout * 1000);
        }

        // The geolocation callback is registered only when emergency VoIP is enabled. It hands the
        // current PIDF-LO from EmergencyVoipManager to the stack each time it is asked.
        if (EmergencyVoipManager.getInstance().isEnabled()) {
            Log.d(TAG, "setGeolocationCallback");
            phone.setGeolocationCallback(new GeolocationCallback()
            {
                @Override
                public GeolocationData getGeolocation() {
                    String locationKeyContactAddress = "locationkey@example.com";
                    return new GeolocationData(EmergencyVoipManager.getInstance().getPIDFLO(), locationKeyContactAddress);
                }

            });
        }

        isInitialized = true;

    }

    /**
     * Adds an "X-AC-Connection" header, with value "Wifi" or "Cellular" depending on the network
     * type at the time of the call, to the account's INVITE and INVITE responses. It runs whenever
     * an account is added or updated, so the value is current only as of that moment. If no
     * account exists, getAccount throws.
     */
    private static void initSipHeaders() {
        if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONNECTION_TYPE_HEADER_ENABLED)) {
            Map<String, List<SipHeader>> map = new HashMap<String, List<SipHeader>>();

            List<SipHeader> list = new ArrayList<SipHeader>();
            String networkType;
            if (NetworkUtils.getNetworkType((ConnectivityManager) AndroidAdapter.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE)) == ConnectionState.WIFI_NETWORK) {
                networkType = "Wifi";
            } else {
                networkType = "Cellular";
            }
            list.add(new SipHeader("X-AC-Connection", networkType));
            Account account = getAccount();
            account.setAdditionalHeaders("INVITE-RESPONSE", list);
            account.setAdditionalHeaders("INVITE", list);
        }

    }

    /**
     * Rebuilds the stack's supported video codecs only when video is enabled in preferences. A
     * codec from the supported_video_codec_list resource is kept only if VideoCodecList also lists
     * it as enabled. When video is disabled, the supported list is left as it was.
     */
    public static void updateVideoCodecList() {

        if (Prefs2.getEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {

            phone.clearSupportedVideoCodecs();

            String[] supportedCodecListStr = AndroidAdapter.getContext().getResources().getStringArray(R.array.supported_video_codec_list);
            for (String s : supportedCodecListStr) {
                Log.d(TAG, "Conf codec: " + s);
            }
            List<SupportedCodec> supportedVideoCodecs = CodecUtils.parseSupportedCodecList(R.array.supported_video_codec_list);
            for (SupportedCodec codec : supportedVideoCodecs) {
                Log.d(TAG, "Codec supported in configuration files: " + codec.getMime());
                updateVideoCodecEnabledList(codec);
            }
        }
    }

    /**
     * Puts the video-active attribute on the current session's first video codec, sends a reinvite
     * through setHold with the current hold state, and then removes the attribute again, so only
     * that one offer carries it. The current session must have at least one supported video codec,
     * or get(0) throws.
     */
    public static void videoReinvite(boolean videoActive) {
     	SupportedCodec vc = getCurrentSession().supportedVideoCodecs.get(0);
     	vc.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
    	vc.addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(videoActive));
    	setHold(isHold(), getActiveSessionID(), null);
    	vc.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
    }

	/**
	 * The mime names are matched exactly (for example "H264"). For H264 the profile-level-id fmtp
	 * is filled from the enabled codec. The codec is added at most once because of the break.
	 */
	private static void updateVideoCodecEnabledList(SupportedCodec codec) {
		ArrayList<VideoCodec> codecList = VideoCodecList.getInstance().getEnabledCodecs();
    	for (VideoCodec videoCodec : codecList) {
    		Log.d(TAG, "Codec enabled: " + videoCodec.getCodecMime().name());
    		if (codec.getMime().equals(videoCodec.getCodecMime().name())) {
    			Log.d(TAG, "Adding video codec: " + codec.getMime());
    			if (videoCodec.getCodecMime() == CODEC_MIME.H264) {
    				codec.setFmtp("profile-level-id=" + videoCodec.getProfileLevel());
    			}
    			phone.addSupportedVideoCodec(codec);
    			break;
    		}
    	}
	}

    /**
     * A failover delay is set only when both the CMS value and the minimum are set. The CMS value
     * is raised to the minimum when it is lower, for example CMS 2 with minimum 5 gives 5.
     */
    private static void setRegistrationFailoverDelay() {
        int delay = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_REGISTRATION_FAILOVER_DELAY);

        int minDelay = Integer.valueOf(AndroidAdapter.getContext().getString(R.string.min_registration_failover_delay));

        if (delay != -1 && minDelay > 0) {
            if (minDelay > delay) {
                delay = minDelay;
            }
            RegistrationClient.setFailoverDelay(delay);
        }
    }

    /**
     * The keystore password comes from the resource. If that is empty, the bytes returned by
     * BuildInfo.getKSP() are used. The same password is used for the key store, its key and the
     * trusted-cert store. The keystore is looked up by raw resource name and passed to
     * SipConfiguration as a numeric resource ID string.
     */
    private static void initTls() {

        String psw = AndroidAdapter.getContext().getString(R.string.tls_certificate_password);

        if (psw == null || psw.equals("")) {
            byte[] KSP = BuildInfo.getKSP();
            psw = new String(KSP);
        }

        SipConfiguration.setAndroidContext(AndroidAdapter.getContext());

        int key = ResourceManager.getInstance().getRRawValue(AndroidAdapter.getContext().getString(R.string.tls_key_filename));

        SipConfiguration.setTlsKeyStore(Integer.toString(key), psw, psw);

        SipConfiguration.addTlsTrusted(Integer.toString(R.raw.certs), psw);

        SipConfiguration.setTlsKeyStoreFormat(AndroidAdapter.getContext().getString(R.string.tls_key_store_format));

        SipConfiguration.setTlsCertStoreFormat(AndroidAdapter.getContext().getString(R.string.tls_cert_store_format));

        String mutualAuth = AndroidAdapter.getContext().getString(R.string.use_tls_mutual_authentication);

        SipConfiguration.setTlsNeedClientAuth(Boolean.valueOf(mutualAuth));
    }

    public static void setPredefinedRoute(String route) throws SipException {
        SipUserAgent.setPredefinedRoute(route);
    }

    /**
     * Chooses the codec list for the current network: Wi-Fi entries on Wi-Fi or when there is no
     * connection, 3G entries on mobile. The global entries are used only if none matched. Each
     * entry is inserted at its own priority index, so an entry's priority may not exceed the
     * number already added, or ArrayList.add throws. Priorities 0, 1, 2 arriving in that order
     * keep that order. Returns null when CMS gave no list.
     */
    public static ArrayList<CodecEntry> getCodecsFromCMS() {
        ArrayList<CodecEntry> codecsToBeUsed;
        List<CodecEntry> codecEntries = CodecUtils.getPrioritizedCodecs();
        Log.d(TAG, "CodecEntryList: " + codecEntries);
        if (codecEntries != null) {
            Log.d(TAG, "codecEntries: " + codecEntries.toString());
            for (CodecEntry c : codecEntries) {
                Log.d(TAG, "getCodecName: " + c.getCodecName());
                Log.d(TAG, "getCodeID: " + c.getCodecID());
                Log.d(TAG, "getMime: " + c.getMime());
                Log.d(TAG, "getRate: " + c.getRate());
                Log.d(TAG, "getFullMime: " + c.getFullMime());
                Log.d(TAG, "getType: " + c.getType());
                Log.d(TAG, "getPriority: " + c.getPriority());
                Log.d(TAG, "getNetwork: " + c.getNetwork());
                Log.d(TAG, "getProfile: " + c.getProfile());
            }
        }

        if (codecEntries == null) {
            Log.e(TAG, "setCodecsForCms(): codec list from CMS/CMMS is null!");
            codecsToBeUsed = null;
        } else {
            codecsToBeUsed = new ArrayList<CodecEntry>();
            switch (ConnectionManager.getNetworkType()) {
                case NO_CONNECTION :
                    Log.d(TAG, "no connection no need to set codedc list");
                    // falls through to the wifi list
                case WIFI_NETWORK :
                    Log.d(TAG, "wifi connection reset wifi codedc list");
                    for (CodecEntry codecEntry : codecEntries) {
                        if (codecEntry.getNetwork() == CodecEntry.NETWORK._WIFI) {
                            codecsToBeUsed.add(codecEntry.getPriority(), codecEntry);
                        }
                    }
                    break;
                case MOBILE_NETWORK :
                    Log.d(TAG, "3g connection reset 3g codedc list");
                    for (CodecEntry codecEntry : codecEntries) {
                        if (codecEntry.getNetwork() == CodecEntry.NETWORK._3G) {
                            codecsToBeUsed.add(codecEntry.getPriority(), codecEntry);
                        }
                    }
                    break;
                default :
                    break;
            }

            if (codecsToBeUsed.size() == 0) {
                for (CodecEntry codecEntry : codecEntries) {
                    if (codecEntry.getNetwork() == CodecEntry.NETWORK._GLOBAL) {
                        codecsToBeUsed.add(codecEntry.getPriority(), codecEntry);
                    }
                }
            }
        }
        return codecsToBeUsed;
    }

    /**
     * Clears the audio codecs first, so with no login result or client configuration the phone is
     * left with no supported audio codecs.
     */
    public static void setCodecsForCms() {
        phone.clearSupportedAudioCodecs();

        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw == null) {
            Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
        } else {
            BSimplifiedBasicClientConfiguration cc = clrw.getCc();
            if (cc == null) {
                Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
            } else {
                ArrayList<CodecEntry> codecsToBeUsed = getCodecsFromCMS();
                if (codecsToBeUsed != null) {
                    setCodecsFromList(codecsToBeUsed);
                }
            }
        }

    }

	/**
	 * Turns CodecEntry rows into stack codecs. Each entry becomes a SupportedCodec with fmtp,
	 * ptime, SRTP crypto for SAVP or SAVPF, and the AVPF flag for AVPF or SAVPF. Each RTP profile
	 * used is offered once, in the order first seen. DTMF entries are registered at once. Audio
	 * entries are held back so that any "red" redundancy codecs are registered first.
	 */
	public static void setCodecsFromList(ArrayList<CodecEntry> codecsToBeUsed) {
		phone.clearSupportedAudioCodecs();

		phone.clearSupportedDtmfCodecs();
		CodecEntry codecEntry;
		
		ArrayList<SupportedCodec> supportedAudioCodecList = new ArrayList<SupportedCodec>();

		  Map<CodecEntry.PROFILE, ArrayList<Integer>>  redundacyMap = new HashMap<CodecEntry.PROFILE, ArrayList<Integer>>();
		  
		List<RtpProfile> audioProfiles = new ArrayList<RtpProfile>();
		RtpProfile avpProfile = new RtpProfile("audio", "RTP/AVP");
		RtpProfile avpfProfile = new RtpProfile("audio", "RTP/AVPF");
		RtpProfile savpProfile = new RtpProfile("audio", "RTP/SAVP");
		RtpProfile savpfProfile = new RtpProfile("audio", "RTP/SAVPF");
		
		for (Iterator<CodecEntry> iterator = codecsToBeUsed.iterator(); iterator.hasNext();) {
		    codecEntry = iterator.next();
		    
		    boolean test = false;
		    
		    if(test)
		    {
		    	codecEntry.setProfile(CodecEntry.PROFILE.AVPF);
		    }
		    
		    SupportedCodec supportedCodec = new SupportedCodec(codecEntry.getFullMime(), codecEntry.getPayloadType());
		    String fmtp = codecEntry.getFMTPAsString();
		    Log.d(TAG, "Fmtp: " + fmtp);
		    if (fmtp != null && !fmtp.equals("")) {
		        supportedCodec.setFmtp(fmtp);
		    }

		    int ptime = codecEntry.getPtime();
		    supportedCodec.setPTime(ptime);
		    // Any SRTP entry turns on offering all crypto suites for the whole stack, and nothing
		    // here turns it off again.
		    if(codecEntry.getProfile() == CodecEntry.PROFILE.SAVPF  || codecEntry.getProfile() == CodecEntry.PROFILE.SAVP){
		        OfferAnswerUtil.setOfferAllCryptoSuits(true);
		        Log.d(TAG, "Setting crypto for codec");
		        if (codecEntry.getSrtpCryptoSuites() != null) {
	                for (CryptoAttr.Suite suite : codecEntry.getSrtpCryptoSuites()) {
	                    Log.d(TAG, "crypto suite: " + suite.name());
                    }
                }
		        supportedCodec.setCrypto();
		        supportedCodec.updateCryptoSuites(codecEntry.getSrtpCryptoSuites());
		    }
		    supportedCodec.setAvpf(codecEntry.getProfile() == CodecEntry.PROFILE.SAVPF || codecEntry.getProfile() == CodecEntry.PROFILE.AVPF);
		    
		    // Only an OPUS entry under plain AVPF gets the rtcp-fb TMMBR and rtcp-rsize
		    // attributes.
		    if(codecEntry.getProfile() == CodecEntry.PROFILE.AVPF && codecEntry.getMime().contains("OPUS"))
		    {
		    	supportedCodec.addAttribute(new Attribute("rtcp-fb", "ccm tmmbr smaxpr=60"));
		    	supportedCodec.addAttribute(new Attribute("rtcp-rsize",""));
		    			
		    }
		    if(codecEntry.getProfile() == CodecEntry.PROFILE.SAVPF)
		    {
		    	if(!audioProfiles.contains(savpfProfile))
		    	{
		    		Log.d(TAG, "Adding savpfProfile");
		    		audioProfiles.add(savpfProfile);
		    	}
		    }
		    else if(codecEntry.getProfile() == CodecEntry.PROFILE.SAVP)
		    {
		    	if(!audioProfiles.contains(savpProfile))
		    	{
		    		Log.d(TAG, "Adding savpProfile");
		    		audioProfiles.add(savpProfile);
		    	}
		    }
		    else if(codecEntry.getProfile() == CodecEntry.PROFILE.AVPF)
		    {
		    	if(!audioProfiles.contains(avpfProfile))
		    	{
		    		Log.d(TAG, "Adding avpfProfile");
		    		audioProfiles.add(avpfProfile);
		    	}
		    }
		    else
		    {
		    	if(!audioProfiles.contains(avpProfile))
		    	{
		    		Log.d(TAG, "Adding avpProfile");
		    		audioProfiles.add(avpProfile);
		    	}
		    }
		    if (codecEntry.getType() == CODEC_TYPE.DTMF) {
		        Log.d(TAG, "Adding supported DTMF codec: " + supportedCodec.toString());
		        phone.addSupportedDtmfCodec(supportedCodec);
		    } else if(codecEntry.getType() == CODEC_TYPE.AUDIO){
		        Log.d(TAG, "Adding supported Audio codec: " + supportedCodec.toString() + " redundancy enabled:" + codecEntry.isRedundancyCodecEnabled());
		        
		        // Payload types that allow redundancy are grouped by profile; each group later
		        // becomes one "red" codec.
		        if(codecEntry.isRedundancyCodecEnabled())
		        {
		        	ArrayList<Integer> list = redundacyMap.get(codecEntry.getProfile());
		        	if(list == null)
		        	{
		        		list  = new ArrayList<Integer>();
		        	}
		        			
		        		list.add(codecEntry.getPayloadType());
		        		redundacyMap.put(codecEntry.getProfile(), list);
		        }
		        supportedAudioCodecList.add(supportedCodec);
		    } else {
		        Log.d(TAG, "Not adding supported Codec: " + supportedCodec.toString());
		    }
		}
		
		phone.setOfferAudioProfiles(audioProfiles);
		int sdpDefaultPtime = CodecUtils.getDefaultSDPPtime();
		if(sdpDefaultPtime != -1)
		{
		    Log.d(TAG, "SDP default ptime is set to: " + sdpDefaultPtime);
		    phone.setSupportedAudioPTime(sdpDefaultPtime);
		}
		
		// Each profile with redundant payload types gets one "red/8000/1" codec with payload type
		// 104, and its fmtp lists those types joined by "/". For types 0 and 8 the fmtp is "0/8".
		// initRtpSessions later keeps this red codec only if the chosen audio codec's send payload
		// type is in that list.
		for(CodecEntry.PROFILE profile : redundacyMap.keySet())
		{
			
			ArrayList<Integer> redundancyList = redundacyMap.get(profile);
			
			if(redundancyList.size() > 0)
			{
				SupportedCodec supportedRedundancyCodec = new SupportedCodec("red/8000/1", 104);
				if(profile == CodecEntry.PROFILE.AVPF || profile == CodecEntry.PROFILE.SAVPF)
				{
					supportedRedundancyCodec.setAvpf(true);
				}
				StringBuilder fmtpForRedundancy = new StringBuilder();
				for(Integer pType : redundancyList)
				{
				    if (fmtpForRedundancy.length() > 0) {
	                    fmtpForRedundancy.append("/");
	                }
					fmtpForRedundancy.append(pType);
				}
				supportedRedundancyCodec.setFmtp(fmtpForRedundancy.toString());
				Log.d(TAG, "Adding supported redundancyCodec codec: " + supportedRedundancyCodec.toString());
				phone.addSupportedAudioCodec(supportedRedundancyCodec);
		    
			}
		}
		
		for (SupportedCodec codec : supportedAudioCodecList) {
            phone.addSupportedAudioCodec(codec);    
        }
	}

    /**
     * The push account is created separately from the phone's account list; callWithReplace places
     * its calls from it.
     */
    public static void setPushAccount(String userName, String contactDisplayName, String password, String displayName, String realm, Transport transport, String outboundProxyHost, int outboundProxyPort) throws SipException {

        boolean useOutBoundProxy = PicoUtils.getStringBoolean(R.string.use_out_bound_proxy);
        pushAccount = phone.createAccount(userName, contactDisplayName, password, displayName, realm, false, transport, outboundProxyHost, outboundProxyPort, useOutBoundProxy);

    }

    /**
     * After the account is added, the STUN server, the connection-type header and the register
     * expiry are applied to it. All three read getAccount(), which is the first account.
     */
    public static void addAccount(String userName, String contactDisplayName, String password, String displayName, String realm, Transport transport, String outboundProxyHost,
            int outboundProxyPort) throws SipException {

        boolean useOutBoundProxy = PicoUtils.getStringBoolean(R.string.use_out_bound_proxy);

        boolean useIpv6DomainText = PicoUtils.getStringBoolean(R.string.ipv6_preferred);
        Log.d(TAG, "addAccount ipv6_preferred: " + useIpv6DomainText);

        phone.addAccount(userName, contactDisplayName, password, displayName, realm, useIpv6DomainText, transport, outboundProxyHost, outboundProxyPort, useOutBoundProxy);
        updateStunServer();
        initSipHeaders();
        updateRegisterExpires();
    }

    public static void updateAccount(String userName, String contactDisplayName, String password, String displayName, String realm, Transport transport, String outboundProxyHost,
            int outboundProxyPort) throws SipException {

        Log.d(TAG, "updateAccount sipdomain: " + realm);
        Log.d(TAG, "updateAccount sipdomain: " + realm);
        Log.d(TAG, "updateAccount transport: " + transport);

        boolean useOutBoundProxy = PicoUtils.getStringBoolean(R.string.use_out_bound_proxy);

        Log.d(TAG, "updateAccount useOutBoundProxy: " + useOutBoundProxy);

        phone.updateAccount(userName, contactDisplayName, password, displayName, realm, transport, outboundProxyHost, outboundProxyPort, useOutBoundProxy);
        updateStunServer();
        initSipHeaders();
        updateRegisterExpires();

    }

    /**
     * Nothing changes when CMS has no STUN host or the host does not resolve. The InetAddress
     * lookup can block on DNS. SIP and RTP STUN use are both turned off when the user preference
     * disables STUN, while the server itself is still set on the account.
     */
    public static void updateStunServer() {
        String stunHostName = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.STUN_HOST);

        if (stunHostName == null || stunHostName.equals("")) {
            return;
        }
        int stunPort = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.STUN_PORT);

        int stunTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.STUN_TIMEOUT);

        InetAddress stunServerHost = null;

        try {
            stunServerHost = InetAddress.getByName(stunHostName);
        } catch (UnknownHostException e) {
            Log.e(TAG, "Unknow host: " + stunHostName + " ", e);
        }

        if (stunServerHost != null) {
            boolean useInviteTransaction = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.STUN_SIP, false);
            boolean useRTP = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.STUN_RTP, false);
            if (!Prefs2.getBoolean(PF.STUN_ENABLED)) {
                useInviteTransaction = false;
                useRTP = false;
            }
            Log.e(TAG, "useSip: " + useInviteTransaction);
            Log.e(TAG, "useRtp: " + useRTP);
            InetSocketAddress stunServer = new InetSocketAddress(stunServerHost, stunPort);
            Account account = getAccount();

            if (account != null) {
                account.setStunServer(stunServer, stunTimeout, useInviteTransaction, useRTP);
                phone.updateAccount(account);
            }
        }
    }

    public static boolean sendMessage(String destination, byte[] body, String contentType) {
        return sendMessage(destination, body, contentType, null);
    }

    /**
     * Returns false when no account is set or when sending fails. If extra headers are given, a
     * random SIP_MESSAGE_ID from 0 to 9998 is appended to the caller's own list, which changes it.
     * The receiver's incomingMessageCallback uses that header to drop repeats.
     */
    public static boolean sendMessage(String destination, byte[] body, String contentType, List<SipHeader> additionalMessageHeaders) {
        Log.d("PhoneCommands", "send message " + destination);
        boolean res = true;
        if (!isAccountSet()) {
            res = false;
        } else {
            try {
                if (additionalMessageHeaders != null) {
                    int randomSipmessageID = new Random().nextInt(9999);
                    additionalMessageHeaders.add(new SipHeader(SIP_MESSAGE_ID, String.valueOf(randomSipmessageID)));

                }
                phone.sendMessage(getAccount(), destination, body, contentType, null, additionalMessageHeaders, null);

            } catch (Throwable e) {
                Log.e("PhoneCommands", "send message error", e);
                res = false;
            }
        }
        return res;
    }

    public static void updateRegisterExpires() {
        int registerExpires = getSipRegisterExpiresFromCms();
        if (registerExpires != -1) {
            getAccount().setRegisterExpires(registerExpires);
        }
    }

    /**
     * Returns -1 when the login result has no SIP configuration. If the override resource is "0",
     * the CMS value from getRe() is returned, unless it is 0. Any other override returns -1. One
     * exception is the branding-plus-location-service case: there the preference flag forces "0",
     * and otherwise the resource value is parsed and returned directly. For example, resource "0"
     * with CMS 600 gives 600.
     */
    private static int getSipRegisterExpiresFromCms() {
        int overrideExpiresInt = -1;
        BSipConfiguration sipConfiguration;
        try {
            sipConfiguration = LoginManager.getClrw().getAcc().getSc();
        } catch (Exception e) {
            Log.d(TAG, "can't update RegisterExpires from cms");
            return overrideExpiresInt;
        }
        String overrideExpires = AndroidAdapter.getContext().getResources().getString(R.string.override_register_expires);
        if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT
                && PicoUtils.getStringBoolean(R.string.use_location_service)) {
            if (Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED)) {
                overrideExpires = "0";
            } else {
                overrideExpires = AndroidAdapter.getContext().getResources().getString(R.string.override_register_expires);
                try {
                    overrideExpiresInt = Integer.parseInt(overrideExpires);
                    return overrideExpiresInt;
                } catch (Exception e) {

                }
            }
        }
        if ("0".equals(overrideExpires) && sipConfiguration.getRe() != 0) {
            overrideExpiresInt = sipConfiguration.getRe();
        }
        return overrideExpiresInt;
    }

    public static boolean call(String phoneNumber, String originalNumber) {
        return call(phoneNumber, originalNumber, false);
    }

    /**
     * Returns false when the microphone permission is missing, the session limit is reached, no
     * account is set, the number is empty after cleaning, or the call throws. Ring and native
     * audio settings are saved only before the first call, so that terminated can restore them.
     * Every active call is held before the new INVITE is sent.
     */
    public static boolean call(String phoneNumber, String originalNumber, boolean enableVideo) {
        
        boolean result = true;
        
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            result = false;
            
        } else if (isReachedMaxSessions()) {
            result = false;
            
        } else {
            Log.d(TAG, "call " + phoneNumber + " originalNumber " + originalNumber);
            if (!isAccountSet()) {
                Log.d(TAG, "call failed, account not set");
                result = false;
            } else {
                if (getSessions().size() < 1) {
                    saveAudioSettings();
                    saveNativeSettings();
                }
                try {
                    setAllSesstionsOnHold();
                    RingManager.stopMusic();
                    Map<String, List<SipHeader>> additionalHeaders = null;
                    // The CLIP headers go only on the first INVITE. The empty REINVITE list keeps
                    // them out of reinvites.
                    if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CLIP_HEADER_ENABLED)) {
                        if (additionalHeaders == null) {
                            additionalHeaders = new HashMap<String, List<SipHeader>>();
                        }
                        List<SipHeader> list = new ArrayList<SipHeader>();
                        list.add(new SipHeader("X-AC-CLIP", "enabled"));
                        list.add(new SipHeader("Privacy", "id"));
                        additionalHeaders.put("INVITE", list);
                        additionalHeaders.put("REINVITE", new ArrayList<SipHeader>());
                    }
                    String callTo = fixToASCII(phoneNumber);
                    if (callTo == null || callTo.equals("")) {
                        return false;
                    }
                    callTo = RegCallPolicy.getInstance().fixNumber(callTo);
                    
                    // An emergency call adds "Supported: geolocation" to both INVITE and REINVITE,
                    // and both keys point to the same list object.
                    if (EmergencyVoipManager.getInstance().isEmergencyCall() ) {
                        List<SipHeader> headers = (additionalHeaders == null) ? null : additionalHeaders.get("INVITE");
                        if (additionalHeaders == null) {
                            additionalHeaders = new HashMap<String, List<SipHeader>>();
                        }
                        if (headers == null) {
                            headers = new ArrayList<SipHeader>();
                        }
                        headers.add(new SipHeader("Supported", "geolocation"));
                        additionalHeaders.put("INVITE", headers);
                        additionalHeaders.put("REINVITE", headers);
                    }

                    // The video-active attribute is added to the phone-wide first video codec just
                    // for makeCall and removed afterwards, so later offers do not carry it.
                    if (enableVideo) {
                    	SupportedCodec vc = phone.supportedVideoCodecs.get(0);
                    	vc.addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(true));
                    }
                    Session currentSession = phone.makeCall(getAccount(), callTo, null, additionalHeaders, null, enableVideo, false);
                    if (enableVideo) {
                    	SupportedCodec vc = phone.supportedVideoCodecs.get(0);
                    	vc.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
                    }



                    if (EmergencyVoipManager.getInstance().isEmergencyCall()) {
                        currentSession.setGeolocationMode(true);
                    }
                    // The Call-ID comes from the dialog if one exists yet, otherwise from the
                    // initial request. The rest of the code finds sessions by this ID.
                    Dialog dialog = currentSession.getDialog();
                    String sessionId = null;
                    if ((dialog != null) && (dialog.getDialogId() != null)) {
                        sessionId = dialog.getDialogId().getCallId();
                    }
                    if (sessionId == null) {
                        sessionId = currentSession.getInitialRequest().getCallId();
                    }
                    SessionCallInfo callInfo = new SessionCallInfo(sessionId);
                    callInfo.setUserId(originalNumber);
                    callInfo.setOriginalPhoneNumber(null);
                    callInfo.setCallState(CallState.OUTGOING_RING);
                    callInfo.setDisplayName(phoneNumber);
                    callInfo.setiMakeTheCall(true);
                    // Every other method reads SessionCallInfo from "SESSION_KEY", so it must be
                    // set before startCalling can raise callbacks.
                    currentSession.setProperty("SESSION_KEY", callInfo);
                    currentSession.setProperty(ORIGINAL_NUMBER, originalNumber);
                    currentSession.setCallTimeouts(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT), 0, 0);
                    currentSession.startCalling();
                    currentSession.setProperty(ORIGINAL_NUMBER, originalNumber);
                    terminatedCallFlag = false;

                } catch (SipException sipExc) {
                    Log.e(TAG, "error during call SipException", sipExc);
                    result = false;
                    // A SipException whose message mentions STUN is still reported as success.
                    if (sipExc != null) {
                        if (sipExc.getMessage() != null) {
                            if (sipExc.getMessage().toLowerCase().contains("stun")) {
                                result = true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "error during call", e);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * When the resource flag is on, every char above 127 is removed. The loop runs backwards so
     * that a deletion does not move chars that have not been checked yet; for example "12é3"
     * becomes "123".
     */
    private static String fixToASCII(String phoneNumber) {
        if (PicoUtils.getStringBoolean(R.string.fix_number_to_ascii)) {
            StringBuilder callToSB = new StringBuilder(phoneNumber);
            for (int i = callToSB.length() - 1; i >= 0; i--) {
                if (callToSB.charAt(i) > 127) {
                    callToSB = callToSB.deleteCharAt(i);
                }
            }
            phoneNumber = callToSB.toString();
        }
        return phoneNumber;
    }

    public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo, String replaceCallID, String callTo, String toDisplayName) {

      return callWithReplace(replaceCallFrom, replaceCallTo, replaceCallID, callTo, toDisplayName, false);
    }

    /**
     * Places a call from pushAccount carrying a Replaces header made from the given Call-ID, To
     * and From, plus the device registration ID as X-Application-Token. Any active session is held
     * first. Returns false when the microphone permission is missing, no account is set, or the
     * call throws.
     */
    public static boolean callWithReplace(String replaceCallFrom, String replaceCallTo, String replaceCallID, String callTo, String toDisplayName, boolean videoEnabled) {

        Log.d(TAG, "call with replace replaceCallFrom: " + replaceCallFrom + " replaceCallTo: " + replaceCallTo + " replaceCallID: " + replaceCallID + " phoneNumber: "
                + callTo + " toDisplayName: " + toDisplayName);

        boolean success = false;
        
        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            success = false;
            
        } else if (!isAccountSet()) {
            Log.d(TAG, "account is not set");
        } else {
            if (getSessions().size() < 1) {
                saveAudioSettings();
                saveNativeSettings();
            }
            try {
                Session session = getActiveSession();
                if (session != null) {
                    hold(session, true, null);
                }

                String RegisterId = Prefs.getDeviceRegistrationID();
                Log.d(TAG, "registerId: " + (RegisterId != null ? "set" : "null"));
                currentSessionUserNamePushCall = toDisplayName;
                Map<String, List<SipHeader>> additionalHeaders = new HashMap<String, List<SipHeader>>();
                List<SipHeader> list = new ArrayList<SipHeader>();

                list.add(new Replaces(replaceCallID, replaceCallTo, replaceCallFrom, false));
                list.add(new SipHeader("X-Application-Token", RegisterId));
                additionalHeaders.put("INVITE", list);
                additionalHeaders.put("REINVITE", new ArrayList<SipHeader>());

                // For one branding type the target is rebuilt from the stored login phone number:
                // a fixed prefix is put in front and then a longer fixed prefix is removed.
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.GVT_CLIENT) {
                    callTo = "+55" + Prefs2.getString(Prefs2.PF.GVT_LOGIN_PHONE_NUMBER);
                    callTo = callTo.replace("+5541", "");
                }

                phone.setSupported100Rel(PicoUtils.getStringBoolean(R.string.supported100rel));
                Session currentSession = phone.makeCall(pushAccount, fixToASCII(callTo), null, additionalHeaders, null, videoEnabled, false);
                currentSession.setProperty(ORIGINAL_NUMBER, currentSessionUserNamePushCall);
                Dialog dialog = currentSession.getDialog();
                String sessionId = null;
                if ((dialog != null) && (dialog.getDialogId() != null)) {
                    sessionId = dialog.getDialogId().getCallId();
                }
                if (sessionId == null) {
                    sessionId = currentSession.getInitialRequest().getCallId();
                }
                SessionCallInfo callInfo = new SessionCallInfo(sessionId);
                callInfo.setUserId(toDisplayName);
                callInfo.setOriginalPhoneNumber(null);
                callInfo.setCallState(CallState.OUTGOING_RING);
                callInfo.setDisplayName(toDisplayName);
                callInfo.setiMakeTheCall(true);
                currentSession.setProperty("SESSION_KEY", callInfo);
                currentSession.setCallTimeouts(CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_INVITE_TIMEOUT), 0, 0);
                currentSession.startCalling();
                terminatedCallFlag = false;
                success = true;

            } catch (Throwable e) {
                Log.e(TAG, "error during call", e);
                success = false;
            }
        }
        return success;

    }

    public static boolean accept(Session session) {
        return accept(getSessionDialogId(session));
    }

    /**
     * Without microphone permission the call is rejected with 486 and false is returned. Otherwise
     * every other session is held, all ringing and beeping is stopped, and the session is answered
     * with video offered unless the user disabled it. The call is then marked CONNECTED, timed,
     * made current and unmuted. An unknown dialog or any exception returns false.
     */
    public static boolean accept(String dialogId) {
        Log.d(TAG, "accept " + dialogId);

        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            reject(dialogId);
            return false;

        } else {
            Session session = getSession(dialogId);
            if (session == null) {
                Log.d(TAG, "session is null");
                return false;
            }
            setAllSessionsOnHoldExcept(session);
            RingManager.stopIncomingCallRinging(false);

            AcAudioManager.getInstance().stopIncomingCallBeeping();

            RingManager.stopOutgoingCallRinging(getUserId(dialogId));

            RingManager.stopRingingMP();
            try {
                // The video-active attribute is present only while the answer is built and removed
                // afterwards.
                boolean videoEnabled = (VideoBaseActivity.videoStateByUser == VideoStateByUser.OPTION_ENABLED_USER_ENABLED) ? true : false;
                if(!session.supportedVideoCodecs.isEmpty() && session.supportedVideoCodecs.get(0) != null) {
                	session.supportedVideoCodecs.get(0).addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(videoEnabled));
                }
                
                Log.d(TAG, "Accept call, videoStateByUser: " + VideoBaseActivity.videoStateByUser);
                session.accept(VideoBaseActivity.videoStateByUser != VideoStateByUser.OPTION_DISABLED);

                if(!session.supportedVideoCodecs.isEmpty() && session.supportedVideoCodecs.get(0) != null) {
                	session.supportedVideoCodecs.get(0).removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
                }

                SessionCallInfo callInfo = getSessionCallInfo(session);
                callInfo.setCallState(CallState.CONNECTED);
                session.setProperty(SESSION_PROPERTY_CALL_START_TIME, System.currentTimeMillis());

                DurationTimer.addSession(session);
                setCurrentSession(session);
                setMute(session, false);
                CallBackHandler.establishedCall(dialogId);
            } catch (Throwable e) {
                Log.e(TAG, "accept", e);
                return false;
            }
            return true;

        }

    }

    public static void ringing() {
        Log.d(TAG, "ringing");
        ringing(getActiveSession());
    }

    /**
     * Sends a ringing response for the session; a null session is only logged.
     */
    private static void ringing(Session session) {
        if (session == null) {
            Log.w(TAG, "no incoming call for ringing");
        } else {

            try {
                session.ringing();
            } catch (Throwable e) {
                Log.e(TAG, "ringing", e);
            }
        }
    }

    public static void reject(String dialogId) {
        reject(dialogId, BUSY_SIGNAL);
    }

    /**
     * If the app was started for a push call, that mode is left first. When the app is not in the
     * foreground it is restarted; otherwise the push flags are cleared and the login settings
     * reloaded. Ringing always stops, even when no session matches the dialog ID.
     */
    public static void reject(String dialogId, int reasonCode) {

        Session session = getSession(dialogId);

        Log.d(TAG, " reject session:" + session);
        // remove push mode
        if (Prefs.getPushModeCallState()) {
            Prefs.setPushModeCallState(false);
            if (!Prefs2.getBoolean(PF.PUSH_CALL_IN_FOREGROUND)) {
                Prefs.setAppOpen(false);
                PicoUtils.restartApplication(true);
            } else {
                Prefs.setPushMode(false);
                Prefs2.setBoolean(PF.PUSH_CALL_IN_FOREGROUND, false);
                LoginManager.initClrwSettings();
            }
        }

        RingManager.stopIncomingCallRinging(isActiveCall());

        RingManager.stopRingingMP();
        AcAudioManager.getInstance().stopIncomingCallBeeping();

        if (session != null) {
            reject(session, reasonCode);
        }
    }

    /**
     * The outgoing ringback is stopped using the session's user data as key, then the final
     * response is sent; failures are only logged.
     */
    private static void reject(Session session, int reasonCode) {
        try {
            String dialogId = (String) session.getUserData();

            RingManager.stopOutgoingCallRinging(dialogId);
            session.reject(reasonCode);
        } catch (Throwable e) {
            Log.e(TAG, "reject", e);
        }
    }

    /**
     * Checks the message SDP for active video against the phone's supported video codecs; an SDP
     * parse error counts as no video.
     */
    public static boolean hasActiveVideo(SipMessage request) {
        boolean ret = false;
        try {
            ret = SDPUtil.hasActiveVideo(request.getBodyAsBytes(), phone.supportedVideoCodecs);
        } catch (SDPException e) {
            Log.e(TAG, "Oops; ", e);
        }
        return ret;
    }

    /**
     * Turns on video codecs and sends an unhold reinvite whose offer carries the video-active
     * attribute, removed again afterwards. reinviteWithVideoDoneCallback reports the result.
     * Returns false when the session has no video codec or the reinvite fails.
     */
    public static boolean reinviteWithVideo(Session session) {
        boolean result = true;

        try {
        	SupportedCodec vc = session.supportedVideoCodecs.get(0);
        	vc.addAttribute(VIDEO_ACTIVE_ATTRIBUTE, String.valueOf(true));
	        session.setUseVideoCodecs(true);
	        session.hold(false, false, reinviteWithVideoDoneCallback);
	        vc.removeAttribute(VIDEO_ACTIVE_ATTRIBUTE);
        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    public static void login() {
        login(false);

    }

    /**
     * XMPP starts before any check, so it runs even when a policy then blocks SIP login. The
     * checks run in order: app enabled, local connection policy, network allowed (with a popup
     * when that feature is on), connection policy, VoIP policy, account present. Only when all
     * pass is every account logged in and the 100rel, session timer, keepalive and failover
     * settings applied.
     */
    public static void login(boolean loginAllAccounts) {
        Log.d(TAG, "login");
        XMPPAdapter.startXMPP();
        Log.d(TAG, "XMPP Started");
        if (!Prefs.getEnableApllicationOnModeChange()) {
            Log.d(TAG, "Login stopped, registration state is off");
        } else if (ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
            Log.d(TAG, "Login stopped, local connection policy does not allow login");
        } else {

            ConnectivityManager connectivityManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // With that feature on, a blocked network shows a popup and stops login. With it off,
            // login goes on to the connection-policy check.
            if (!ConnectionManager.isNetworkAllowed(connectivityManager)) {

                if (Prefs2.getBoolean(PF.HOME_AND_GO_ENABLED)) {
                    Log.d(TAG, "This newtork is not allowed");
                    Intent popUpIntent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    popUpIntent.putExtra("popup_option", PopUpActivity.PopupType.MAC_ADDRESS_FAILED);
                    AndroidAdapter.getContext().startActivity(popUpIntent);
                    return;
                }
            } else {

                if (Prefs2.getBoolean(PF.HOME_AND_GO_ENABLED)) {
                    Log.d(TAG, "This newtork is allowed");
                    Intent popUpIntent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    popUpIntent.putExtra("popup_option", PopUpActivity.PopupType.MAC_ADDRESS_OK);
                    AndroidAdapter.getContext().startActivity(popUpIntent);
                }

            }

            if (!ConnectivityService.checkConnectionPolicy(connectivityManager)) {
                Log.d(TAG, "Login stopped, connection policy does not allow login");
            } else if (ConnectionManager.checkVoipPolicy() != VoipPolicyResult.ALLOWED) {
                Log.d(TAG, "Login stopped, voip policy does not allow login");
            } else if (!isAccountSet()) {
                Log.d(TAG, "Login stopped, account not set");
            } else {
                // For a full login, dialogs are reset after a network change before the accounts
                // register again.
                if (loginAllAccounts) {
                    phone.scheduleResetDialogsAfterNetworkChange();
                }
                List<Account> accounts = phone.getAccounts();
                for (Account account : accounts) {

                    Log.d(TAG, "init login for account: " + account);
                    phone.login(account, true);
                }

                phone.setSupported100Rel(PicoUtils.getStringBoolean(R.string.supported100rel));

                String supportedtimer = AndroidAdapter.getContext().getResources().getString(R.string.supportedtimer);
                // "0" turns session timers off completely.
                if ("0".equals(supportedtimer)) {
                    int supportedsessiontimerinterval = 0;
                    boolean timerloop = false;
                    phone.setModeSessionTimer(false, false, supportedsessiontimerinterval, false, supportedsessiontimerinterval, false, timerloop);
                }

                // "0" turns off UDP keepalive. Other values are seconds turned into millis, with
                // 30 used if the value does not parse; for example "25" gives 25000.
                String udpKeepAlive = AndroidAdapter.getContext().getResources().getString(R.string.udp_keep_alive);
                if (!"0".equals(udpKeepAlive)) {
                    int udpKeepAliveValue = 30;

                    try {
                        udpKeepAliveValue = Integer.parseInt(udpKeepAlive);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "wrong format of 'udp_keep_alive' flag, must be number");
                    }
                    Log.d(TAG, "udp Keep Alive: " + udpKeepAliveValue);
                    RegistrationClient.setUdpKeepAlive(udpKeepAliveValue * 1000);
                }
                setNOFailoverREloginCode();
                setTransportErrorResponses();
                Log.d(TAG, "login finished");
            }
        }
    }

    /**
     * Parses the response codes that the client transaction should treat as transport errors. A
     * value that is not a number throws NumberFormatException to the caller.
     */
    public static void setTransportErrorResponses() {
        String[] errorCodeArr = AndroidAdapter.getContext().getResources().getStringArray(R.array.transport_error_codes);
        if (errorCodeArr.length >= 0) {
            int[] errorCodeInt = new int[errorCodeArr.length];
            for (int i = 0; i < errorCodeArr.length; i++) {
                errorCodeInt[i] = Integer.parseInt(errorCodeArr[i]);
                Log.d(TAG, "Adding code " + errorCodeInt[i] + " to transport error registration fail codes");
            }
            ClientTransaction.setTransportErrorResponses(errorCodeInt);
        }
    }

    /**
     * Parses the response codes for which registration does not fail over. A value that is not a
     * number throws NumberFormatException.
     */
    public static void setNOFailoverREloginCode() {
        String[] noFailoverReloginCodesStringArray = AndroidAdapter.getContext().getResources().getStringArray(R.array.no_failover_relogin_codes);
        int[] noFailoverReloginCodesIntArray = new int[noFailoverReloginCodesStringArray.length];
        for (int i = 0; i < noFailoverReloginCodesStringArray.length; i++) {
            noFailoverReloginCodesIntArray[i] = Integer.parseInt(noFailoverReloginCodesStringArray[i]);

        }
        RegistrationClient.setNoFailoverReloginCodes(noFailoverReloginCodesIntArray);
    }

    /**
     * Unregisters only the first account, by calling login with false, after stopping XMPP.
     */
    public static void logout() {

        Log.d(TAG, "logout");
        XMPPAdapter.stopXMPP();
        if (isAccountSet()) {
            phone.login(getAccount(), false);
        }
    }

    /**
     * When no account exists the callback runs at once on the caller's thread; otherwise it runs
     * after logout completes or the timeout passes.
     */
    public static void setLogoutCallback(int timeout, Runnable runWhenDone) {
        Log.d(TAG, "setLogoutCallback");
        if (!isAccountSet()) {
            runWhenDone.run();
        } else {
            phone.logout(getAccount(), timeout, runWhenDone);
        }
    }

    /**
     * This method checks if any Session incoming calls exist and return true if so
     *
     * @return true if an incoming session is ringing, otherwise false
     */
    public static boolean isIncomingCall() {

        boolean result = false;

        // A ringing incoming call is a server-side dialog in EARLY or OPENING whose
        // SessionCallInfo state is INCOMING_RING.
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo info = getSessionCallInfo(session);

            if ((info == null) || (info.getCallState() == null)) {
                break;
            } else {
                Dialog dialog = session.getDialog();

                if (dialog == null) {
                    break;
                } else {
                    DialogState state = dialog.getState();
                    if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsServer() && info.getCallState() == CallState.INCOMING_RING) {
                        result = true;
                        break;
                    }

                }

            }

        }

        return result;
    }

    /*
      * This method check if any Session in calling mode and return true if so
      */
    public static boolean isCalling() {

        boolean result = false;

        // Calling means a client-side dialog in EARLY or OPENING, that is an outgoing INVITE not
        // yet answered.
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            Dialog dialog = session.getDialog();

            if (dialog == null) {
                break;
            } else {
                DialogState state = dialog.getState();
                if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsClient()) {
                    result = true;
                    break;
                }

            }

        }

        return result;
    }

    /**
     * Reports the hold flag of the first active session that is not held; that is false whenever
     * one exists, and false when none does.
     */
    public static boolean isHold() {
        Session session = MVPhoneCommands.getActiveSession();
        return (session == null) ? false : session.isHoldFlag();
    }

    /**
     * Asks the audio engine service; an unavailable service or a failure reports the speaker as
     * off.
     */
    public static boolean isLoudspeaker() {
        boolean active = false;
        try {
            IAudioEngineService audioEngine = AudioEngineConnection.getService();
            if (audioEngine != null) {
                active = audioEngine.isLoudspeaker();
            } else {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not check speaker status", ex);
        }
        return active;
    }

    /**
     * Saved before the first call and restored by restoreNativeSettings when the last session
     * ends.
     */
    private static void saveNativeSettings() {
        try {
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
            lastRingMode = audioManager.getRingerMode();
            lastvibrateMode = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void restoreNativeSettings() {
        try {
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (lastRingMode != -1) {
                audioManager.setRingerMode(lastRingMode);
            }
            if (lastvibrateMode != -1) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, lastvibrateMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void saveAudioSettings() {
        Prefs.setDeviceRingState(RingManager.getDeviceRingState(AndroidAdapter.getContext()));
        Prefs.setDeviceVibrateState(RingManager.getDeviceVibrateState(AndroidAdapter.getContext()));
    }

    /**
     * With the secure client nothing is done here. A 200 OK sets the video state from the answer
     * SDP, marks the call CONNECTED, starts the duration timer, opens ConnectedActivity and
     * records the SIP-ALG start time. 180-189 adjusts the speaker. A 180 without SDP and without
     * early media starts a local ringback. A 183 stops the ringback and reports early media.
     */
    public void callProgress(final Session session, final int statusCode, final SipResponse response) {

        Log.d(TAG, "CALLBACK: call progress " + session + " statusCode=" + statusCode);
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            Log.d(TAG, "Secure client - call progress is not handled");
        } else {
            RingManager.stopMusic();
            if (statusCode == 200) {
                if(hasActiveVideo(response)){
                	VideoBaseActivity.videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_ENABLED;
                }else {
                	VideoBaseActivity.videoStateByUser = VideoStateByUser.OPTION_DISABLED;
                }

                SessionCallInfo callInfo = getSessionCallInfo(session);
                callInfo.setCallState(CallState.CONNECTED);
                session.setProperty(SESSION_PROPERTY_CALL_START_TIME, System.currentTimeMillis());

                DurationTimer.addSession(session);
                NotificationUtils.getInstance().setRegisterState(isRegistered);

                String dialogId = (String) session.getUserData();
                RingManager.stopOutgoingCallRinging(dialogId);
                Log.d(TAG, "OUTGOING SESSION IS OPEN");
                PhApp.addCurrentCallToDB = true;
                PicoUtils.homePressed = false;
                Intent mainIntent = new Intent(AndroidAdapter.getContext(), ConnectedActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                terminatedCallFlag = false;
                AndroidAdapter.getContext().startActivity(mainIntent);

                sipAlgCallStartTime = System.currentTimeMillis();

                String sessionUid = getSessionDialogId(session);
                setCurrentSession(session);
                MVPhoneCommands.setMute(session, false);
                CallBackHandler.establishedCall(sessionUid);

            } else if (statusCode >= 180 && statusCode < 190) {
                if (RingManager.isRinging()) {
                    RingManager.setSpeaker(AcAudioManager.getInstance().getOutOfCallSpeakerState());
                }

                String dialogId = (String) session.getUserData();

                if (statusCode == 180) {
                    byte[] body = null;
                    try {
                        body = MiniphoneUtils.getSDPBody(response);
                    } catch (SipException e) {
                    }
                    if (body == null) {// no SDP body in response 180
                        Log.d(TAG, "180 without sdp body");
                        MediaRTPSessions tmpRtpSessions = (MediaRTPSessions) session.getMedia();
                        if (tmpRtpSessions == null) {// no early media
                            Log.d(TAG, "180 without sdp body and without previous media");
                            RingManager.startOutgoingCallRinging(dialogId, AcAudioManager.getInstance().getOutOfCallSpeakerState());
                        }
                    }
                }

                if (statusCode == 183) {
                	RingManager.stopOutgoingCallRinging(dialogId);
                    CallBackHandler.earlyMedia();
                }
            } else {
                Log.d(TAG, "callProgress statuscode = " + statusCode);
            }

            Log.d(TAG, "callProgress end");
        }
    }

    /**
     * Reads whether the contact has video active. For a reinvite it scans the raw SDP from
     * "ac_video-active" to the next space and treats a following 't' as active. Otherwise it reads
     * the negotiated remote attribute of the first video codec. Either way, a user state of
     * OPTION_DISABLED becomes OPTION_ENABLED_USER_DISABLED, and the video callback is told. Any
     * error is ignored.
     */
    private static void handleVideoCodec(Session session, boolean isInviteMessage) {
        try {
            Log.d("aaa", "handleVideoCodec " + isInviteMessage);
            if (isInviteMessage) {
                SipRequest request = session.getReinviteRequest(true);
                if ((request != null)) {
                    String body = request.getBodyAsString();
                    if (body != null) {
                        int startIdx = body.indexOf("ac_video-active");
                        int idx = 0;
                        for (char c = body.charAt(startIdx + idx++); idx < (body.length() - 1); ++idx) {
                            if (c == ' ') {
                                c = body.charAt(startIdx + idx);
                                if (c == 't') {
                                    VideoBaseActivity.videoStateByContact = true;
                                } else {
                                    VideoBaseActivity.videoStateByContact = false;
                                }
                                if (VideoBaseActivity.videoActiveCallback != null) {
                                    VideoBaseActivity.videoActiveCallback.onChange();
                                }
                                if (VideoBaseActivity.videoStateByUser == VideoStateByUser.OPTION_DISABLED) {
                                	VideoBaseActivity.videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
                                }
                                Log.d("aaa", "FOUND " + VideoBaseActivity.videoStateByContact);
                                break;
                            } else {
                                c = body.charAt(startIdx + idx);
                            }
                        }

                    }

                }
            } else {
            	List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);
            	if(videoNow != null && !videoNow.isEmpty()) {
            		for(int i = 0; i < videoNow.get(0).getRemoteAttributesNumber(); ++i) {
	            		if (videoNow.get(0).getRemoteAttribute(i).getName().equals(VIDEO_ACTIVE_ATTRIBUTE)){
	            			VideoBaseActivity.videoStateByContact = Boolean.valueOf(videoNow.get(0).getRemoteAttribute(i).getValue());
	            			if (VideoBaseActivity.videoActiveCallback != null) {
                                VideoBaseActivity.videoActiveCallback.onChange();
                            }
	            			if (VideoBaseActivity.videoStateByUser == VideoStateByUser.OPTION_DISABLED) {
	                        	VideoBaseActivity.videoStateByUser = VideoStateByUser.OPTION_ENABLED_USER_DISABLED;
	                        }
	            			Log.d("aaa", "FOUND " + videoNow.get(0).getRemoteAttribute(i).getValue());
	            		}
            		}
            	}

            }
        } catch (Throwable e) {

        }
    }

    /**
     * Called by the stack after an SDP exchange. When audio or DTMF changed, the old RTP streams
     * are closed. No audio codec means the call is held: the hold flag is set, the monitor is
     * notified, and nothing is started. Otherwise media objects are created or reused. A changed
     * video codec replaces the video stream. If anything changed, initRtpSessions starts the
     * streams, and the monitor is notified last.
     */
    public void changedRTP(final Session session, final int sdpStatusCode, final boolean startSession) {

        Log.d(TAG, "CALLBACK: changedRTP " + session);
        List<UsingCodec> audioNow = session.getUsingAudioCodecs(true);
        List<UsingCodec> audioPrev = session.getUsingAudioCodecs(false);
        List<UsingCodec> dtmfNow = session.getUsingDtmfCodecs(true);
        List<UsingCodec> dtmfPrev = session.getUsingDtmfCodecs(false);
        List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);
        List<UsingCodec> videoPrev = session.getUsingVideoCodecs(false);

        if (videoNow == null) {
            Log.d(TAG, "No video codecs");
        } else {
            Log.d(TAG, videoNow.size() + " video codecs found");
        	handleVideoCodec(session, false);
        }

        if (audioNow.equals(audioPrev) && dtmfNow.equals(dtmfPrev)) {
            Log.d(TAG, "audio and dtmf are not changed");
        } else {
            // Make sure to stop old RTP session
            Log.d(TAG, "rtp parameters changed");

            MediaRTPSessions rtpSessions = (MediaRTPSessions) session.getMedia();

            // On handover, when only the local address or port moved, the engine is already
            // updated and the streams are left running.
            if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED) && onlyLocalHostChanged(audioNow, audioPrev, videoNow, videoPrev, rtpSessions)) {
                Log.d(TAG, "Only local host changed and audio engine is already updated, exit changedRTP");
                return;
            }

            // The old streams must be stopped before new ones start on the same channel; PAUSED
            // tells initRtpSessions to start them in held state.
            if (rtpSessions != null) {
                rtpSessions.closeAllSessions(true);
                SessionCallInfo info = getSessionCallInfo(session);
                info.setRtpState(RTPState.PAUSED);
            }

            String uId = getSessionDialogId(session);

            if (audioNow.size() == 0) {

                if (getSessions().size() > 1) {

                }
                Log.d(TAG, "audio is closed (on hold)");
                if (!session.isHoldFlag()) {
                    session.setHoldFlag(true);
                }
                synchronized (holdUnholdFlag) {
                    holdUnholdFlag.notify();
                }
                return;

            } else {
                try {
                    if (session.isHoldFlag()) {
                        session.setHoldFlag(false);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "hold->hormal error", e);
                }
            }

            if (rtpSessions == null) {
                rtpSessions = new MediaRTPSessions();
                rtpSessions.addRTPSession(new AudioRTPSession());
            } else {
                Log.d(TAG, "reinit rtp sessions");
            }

            session.setMedia(rtpSessions);

        }

        if (videoNow != null && !videoNow.equals(videoPrev)) {
            if(videoNow != null && videoNow.size() > 0) {
                Log.d(TAG, "Adding video rtp session");
                MediaRTPSessions rtpSessions = (MediaRTPSessions) session.getMedia();
                for (RTPSession s : rtpSessions.getRTPSessionsList()) {
                    if (s instanceof VideoRTPSession) {
                        Log.d(TAG, "remove prev video session");
                        rtpSessions.removeRTPSession(s);
                    }
                }
                rtpSessions.addRTPSession(new VideoRTPSession());
                session.setMedia(rtpSessions);
            } else {
                Log.d(TAG, "Not adding video rtp session");
            }
        }

        // discoveredDeviceIP carries the dialog Call-ID only when audio recording is enabled, and
        // null otherwise.
        if ((!audioNow.equals(audioPrev)) || (!dtmfNow.equals(dtmfPrev)) || (videoNow != null && !videoNow.equals(videoPrev))) {
            Log.d(TAG, "at least on of the session changed, init the new session");
            String discoveredDeviceIP = null;
            if (CodecUtils.getEnableAudioRecord()) {
                if ((session != null) && (session.getDialog() != null)) {
                    discoveredDeviceIP = session.getDialog().getDialogId().getCallId();
                }
            }
            initRtpSessions(session, startSession, discoveredDeviceIP);
        }

        synchronized (holdUnholdFlag) {
            holdUnholdFlag.notify();
        }

    }

    /**
     * Both audio and video must differ only in the local address. When both video lists are empty,
     * video counts as unchanged-but-for-address, so the result depends on audio alone.
     */
    private boolean onlyLocalHostChanged(List<UsingCodec> audioNow, List<UsingCodec> audioPrev, List<UsingCodec> videoNow, List<UsingCodec> videoPrev, MediaRTPSessions rtpSessions) {
        boolean audioCodecChanged = onlyLocalHostChanged(audioNow, audioPrev, rtpSessions);
        boolean videoCodecChanged = onlyLocalHostChanged(videoNow, videoPrev, rtpSessions);

        if (!videoCodecChanged && videoNow.size() < 1 && videoPrev.size() < 1) {
            videoCodecChanged = true;
        }

        return audioCodecChanged && videoCodecChanged;
    }

    /**
     * Compares the first codec of each list after copying the previous local host and port into
     * the current one. Equal means only the address changed. The current values are put back right
     * after, so the codec is not left altered. Returns false when either list is empty.
     */
    private boolean onlyLocalHostChanged(List<UsingCodec> codecNow, List<UsingCodec> codecPrev, MediaRTPSessions rtpSessions) {
        boolean res = false;
        if ((codecNow.size() > 0) && (codecPrev.size() > 0)) {

            UsingCodec nowAudioCodec = codecNow.get(0);
            UsingCodec prevAudioCodec = codecPrev.get(0);

            if ((nowAudioCodec != null) && (prevAudioCodec != null)) {
                String nowLocalHost = nowAudioCodec.getLocalHost();
                int nowLocalport = nowAudioCodec.getLocalPort();
                String nowAddress = nowLocalHost + ":" + nowLocalport;
                Log.d(TAG, "nowAddress = " + nowAddress);
                // compare with the previous local address swapped in, then restore it
                nowAudioCodec.setLocalPort(prevAudioCodec.getLocalPort());
                nowAudioCodec.setLocalHost(prevAudioCodec.getLocalHost());
                boolean audioEquals = nowAudioCodec.equals(prevAudioCodec);
                nowAudioCodec.setLocalPort(nowLocalport);
                nowAudioCodec.setLocalHost(nowLocalHost);

                if (audioEquals) {
                    res = true;
                }
            }

        }
        return res;
    }

    /**
     * Starts every audio and video RTP stream of the session. The first non-"red" audio codec is
     * used, with DTMF from the first DTMF codec. For video streams the first video codec replaces
     * it. A stream in PAUSED state starts held. In a conference all sessions' audio is then joined
     * to it, and a recorded mute is applied again. A failing stream is closed and the session's
     * media is cleared.
     */
    private void initRtpSessions(Session session, boolean startSession, String discoveredDeviceIP) {
        List<UsingCodec> audioNow = session.getUsingAudioCodecs(true);
        List<UsingCodec> dtmfNow = session.getUsingDtmfCodecs(true);
        List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);

        MediaRTPSessions rtpSessions = (MediaRTPSessions) session.getMedia();
        UsingCodec audioHolder = null, dtmfCode = null, redundancyRTPCodecUsingCodec = null;

        for (UsingCodec audioCode : audioNow) {
            Log.d(TAG, "codec mime in sdp: " + audioCode.getMime());
            if ((audioCode.getMime() != null) && audioCode.getMime().toLowerCase().equals("red")) {
                redundancyRTPCodecUsingCodec = audioCode;
            } else if (audioHolder == null) {
                audioHolder = audioCode;
            }
        }

		// The red codec is kept only if its "/"-separated fmtp lists the chosen audio codec's send
		// payload type. With fmtp "0/8", send type 8 keeps it and type 18 drops it.
		if (redundancyRTPCodecUsingCodec != null) {
			String fmtp = redundancyRTPCodecUsingCodec.getLocalFmtp();
			Log.d(TAG, "Redundancy codec list: " + fmtp);
			if (fmtp != null) {
				String[] fmtpsplited = null;
				if (fmtp.contains("/")) {
					fmtpsplited = fmtp.split("/");
				} else {
					fmtpsplited = new String[1];
					fmtpsplited[0] = fmtp;
				}
				if (fmtpsplited != null) {
					boolean found = false;
					for (int i = 0; i < fmtpsplited.length; i++) {
						Log.d(TAG, "fmtp:" + fmtp + ":");
						Log.d(TAG, "pt:" + audioHolder.getSendPt() + ":");
						if (fmtpsplited[i].equals("" + audioHolder.getSendPt())) {
							found = true;
						}
					}
					if (!found) {
						redundancyRTPCodecUsingCodec = null;
					}

				}
			}
		}
        Log.d(TAG, "Redundancy codec: " + redundancyRTPCodecUsingCodec);

        if (dtmfNow.size() != 0) {
            dtmfCode = dtmfNow.get(0);
        }

        for (RTPSession rtpSession : rtpSessions.getRTPSessionsList()) {
            if (rtpSession.rtpSessionType == RTPSessionType.AUDIO) {
                AudioRTPSession audioRTPSession = (AudioRTPSession) rtpSession;

                // setAudioInCall runs only when the stack says the session is starting, not on a
                // plain reinvite.
                if (startSession) {
                    audioRTPSession.setAudioInCall();
                }
            }
            else if (rtpSession.rtpSessionType == RTPSessionType.VIDEO && videoNow.size() > 0) {
                Log.d(TAG, "video codec detected");
                audioHolder = videoNow.get(0);
            }
            else {
                continue;
            }
            try {
                String dialogId = (String) session.getUserData();
                RingManager.stopOutgoingCallRinging(dialogId);
                boolean isHold = false;
                SessionCallInfo info = getSessionCallInfo(session);
                if (info.getRtpState() == RTPState.PAUSED) {
                    isHold = true;
                }

                Log.d(TAG, "Starting channel: " + rtpSession.getChannel() + " for session id: " + session.getDialog().getDialogId().getCallId()
                        );

                rtpSession.start(audioHolder, dtmfCode, redundancyRTPCodecUsingCodec, isHold, discoveredDeviceIP);

                info.setRtpState(SessionCallInfo.RTPState.STARTED);

                if (info.isInConference()) {
                    List<String> list = getSessions();
                    for (String s : list) {
                        Session tmp = getSession(s);
                        MediaRTPSessions tmpRtpSessions = (MediaRTPSessions) tmp.getMedia();
                        if (tmpRtpSessions == null) {
                            break;
                        }
                        List<RTPSession> rtpSessionList = tmpRtpSessions.getRTPSessionsList();
                        for (RTPSession tmpRTPSession : rtpSessionList) {
                            if (tmpRTPSession.rtpSessionType == RTPSessionType.AUDIO) {
                                AudioRTPSession ars = (AudioRTPSession) tmpRTPSession;
                                ars.addToConference();
                            }
                        }

                    }
                }

                Log.d(TAG, "CallInfo mute = " + info.getMute());
                if (info.getMute()) {
                    setMute(session, true);
                }
            } catch (Throwable e) {
                Log.e(TAG, "start rtp session error", e);
                rtpSession.close(false);
                session.setMedia(null);

            }

        }
    }

    public void incomingPRACK(final Session session, final SipRequest prack, SipResponse prackOK) {

        Log.d(TAG, "CALLBACK: incomingPRACK " + session);
    }

    /**
     * Only a reinvite whose SDP has active video is acted on: the contact's video state is read,
     * video codecs are turned on, and the UI is told.
     */
    public void incomingReinvite(final Session session, boolean hasSDP) {

        Log.d(TAG, "CALLBACK: incomingReinvite " + session + " isReinvite: " + hasSDP);
        if (hasActiveVideo(session.getReinviteRequest(hasSDP)) ) {
        	handleVideoCodec(session, true);
        	session.setUseVideoCodecs(true);
        	CallBackHandler.reinviteAction(false, true);
        }

    }

    /**
     * Returns an empty string when the session has no dialog ID yet.
     */
    private String getSessionCallId(Session session) {
        String dialogId = "";
        try {
            dialogId = session.getDialog().getDialogId().getCallId();
        } catch (Exception e) {
            Log.w(TAG, "session call id is null");
        }
        return dialogId;
    }

    public void loginInProgress(Account account) {
        Log.d(TAG, "CALLBACK: loginInProgress " + account);
    }

    /**
     * The stack's state 1 means registered; every other value counts as not registered.
     */
    public static void loginStateChanged(int newState, int prevState) {
        boolean newRegisterState = (newState == 1);
        loginStateChanged(newRegisterState);
    }

    /**
     * On a move to registered during an active call with handover enabled, each session is sent a
     * reinvite with its current hold state, so the media follows the new address. Registered
     * state, notification and the voicemail callback are updated only on an actual change. The GUI
     * is told every time.
     */
    public static void loginStateChanged(boolean newRegisterState) {
        boolean prevState = isRegistered();
        Log.d(TAG, "loginStateChanged , newState: " + newRegisterState + " prevState: " + prevState);

        if (CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED)
                && isActiveCall() && newRegisterState && (newRegisterState != prevState)) {

            Log.d(TAG, "In active call, send reinvite");
            for (Session session : phone.getSessions()) {
                MVPhoneCommands.hold(session, session.isHoldFlag(), null);
            }
        }

        if (newRegisterState == true) {
            LockManager.releaseWakeupTimerLock();
        }

        if (newRegisterState != prevState) {
            setRegisteredState(newRegisterState);
            NotificationUtils.getInstance().setRegisterState(newRegisterState);

            if (newRegisterState && PicoUtils.getStringBoolean(R.string.message_waiting_indicator)) {
                phone.setMWICallback(new MWICallback() {

                    public void mwiNotification(Account a, MWIParser p) {
                        Log.d("PhoneCommands", "MWI notification received");
                        Log.d("PhoneCommands", "Message waiting = : " + p.hasMsgWaiting());
                        Log.d("PhoneCommands", "New voice messages = : " + p.getNewVoiceMsgCount());
                        Log.d("PhoneCommands", "Old voice messages  = : " + p.getOldVoiceMsgCount());
                        Log.d("PhoneCommands", "New urgent messages = : " + p.getNewVoiceUrgentMsgCount());
                        Log.d("PhoneCommands", "Old urgent messages = : " + p.getOldVoiceUrgentMsgCount());
                        NotificationUtils.getInstance().showNotificationNewVoicemail(p.hasMsgWaiting(), p.getNewVoiceMsgCount());
                    }
                });
            }
        }

        CallBackHandler.loginStateChangedGUI();
    }


    /**
     * Stores any billing header. verifiyConnection may force a logout; in that case it has already
     * reported the unregistered state, so normal propagation is skipped.
     */
    public void loginStateChanged(Account account, int newState, int prevState, int sipReason, SipResponse response) {
        Log.d(TAG, "CALLBACK: loginStateChanged " + account + " newState=" + Account.getStateName(newState) + " prevState=" + Account.getStateName(prevState));
        Log.d(TAG, "Reason: " + sipReason);
        if (response != null) {
            Log.d(TAG, "Status code: " + response.getStatusCode());
            Log.d(TAG, "Reason phrase: " + response.getReasonPhrase());
        }
        WifiManagmentManager.getInstance().setResponse(sipReason, response);

        saveBillingR(response);
        boolean changed = verifiyConnection(newState);
        if (!changed) {
            loginStateChanged(newState, prevState);
        }

        CallBackHandler.loginStateChangeResponse();
    }

	@Override
	public void connectionClosed(Account account) {	
		Log.d(TAG, "connectionClosed");
		loginStateChanged(false);
	}
    
    /**
     * Runs only for a new state of 1. If the app is disabled, the network is not allowed, the
     * local or general connection policy fails, or VoIP policy refuses, the client is marked
     * unregistered and logged out. Returns true when it did so.
     */
    private boolean verifiyConnection(int newState)
    {
        boolean shouldBeDisabled = false;
        boolean isLogin = (newState == 1) ? true : false;
        if(isLogin)
        {
            Log.d(TAG, "*** isRegistered");
    
            if (!Prefs.getEnableApllicationOnModeChange()) {
                Log.d(TAG, "*** getEnableApllicationOnModeChange");
                shouldBeDisabled = true;
            } else {
                Log.d(TAG, "*** 1");
                if (!ConnectionManager.isNetworkAllowed((ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    Log.d(TAG, "*** isNetworkAllowed");
                    shouldBeDisabled = true;
                }
                if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
                    Log.d(TAG, "*** isLocalConnectionPolicyEnabled");
                    if(!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())){
                        Log.d(TAG, "*** checkLocalConnectionPolicy");
                        shouldBeDisabled = true;
                    }
                } else {
                    Log.d(TAG, "*** 2");
                    if (!ConnectivityService.checkConnectionPolicy((ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
                        Log.d(TAG, "*** checkConnectionPolicy");
                        int connectionType = NetworkUtils.getNetworkTypeAsInt((ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
                        Prefs.setConnectionType(connectionType);
                        shouldBeDisabled = true;
                    }
                }
            }
            Log.d(TAG, "*** 3");
            if (!shouldBeDisabled && ConnectionManager.checkVoipPolicy() != VoipPolicyResult.ALLOWED) {
                Log.d(TAG, "*** checkVoipPolicy " + ConnectionManager.checkVoipPolicy());
                shouldBeDisabled= true;
            }
            Log.d(TAG, "*** shouldBeDisabled " + shouldBeDisabled);
            if(shouldBeDisabled) {
                Log.d(TAG, "*** shouldBeDisabled");
                loginStateChanged(0, 0);
                setRegisteredState(false);
                logout();
            }
        }
        return shouldBeDisabled;
    }
    /**
     * When the billing header name resource is set and the response carries that header, its body
     * is stored; otherwise the stored value stays.
     */
    private void saveBillingR(SipResponse sipResponse){
        try {
            String billingHeader = AndroidAdapter.getContext().getString(R.string.billing_sip_register_header);
            if (billingHeader != null && !billingHeader.equals("")) {
                String billingMessage = null;
                if (sipResponse != null) {
                    SipHeader billingHeaderObject = sipResponse.getHeader(billingHeader, true);
                    if (billingHeaderObject != null) {
                        billingMessage = billingHeaderObject.getBody();
                    }
                }
                if (billingMessage != null) {
                    Prefs2.setString(PF.BILLING_LAST_SIP_MESSAGE, billingMessage);
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }
    public int redirectConfirmation(final Session session, String[] redirectUri) {
        Log.d(TAG, "CALLBACK: redirectConfirmation " + session);
        return 0;
    }

    /**
     * Stops the session's RTP and updates the SIP-ALG detection. The last session ending restores
     * audio, locks, notifications and native ring settings. With one session left, it is unheld
     * and made current. Then the call is logged, and unless another call is ringing the UI is
     * ended, after a hang-up tone for reason 4 or a busy tone for 486. reason 1 marks the network
     * as SIP-ALG. An emergency fallback GSM call is placed last when requested.
     */
    public void terminated(Session session, final int reasonCode, SipMessage sipMessage) {
        Log.d(TAG, "CALLBACK: terminated " + session);
        Log.d(TAG, "CALLBACK: terminated reason " + reasonCode);
        Log.d(TAG, "CALLBACK: terminated SipMessage " + sipMessage);

        MVPhoneCommands.setMute(session, false);
        MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();

        if (sessions != null) {
            sessions.closeAllSessions(false);
        }

        terminatedCallFlag = true;
        transferModeNumber = null;
        long algIntetval = Long.valueOf(AndroidAdapter.getContext().getString(R.string.alg_interval));
        long algTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_ALG_RTP_TIMEOUT);
        // Call length in seconds since the 200 OK. For example, timeout 30 and interval 10 with a
        // 45 s call clears the SIP-ALG flag if the channel stayed active. With no 200 OK the start
        // is -1, so the length is huge and the flag is cleared as well, unless the channel was
        // inactive.
        long callTime = (System.currentTimeMillis() - sipAlgCallStartTime) / 1000;

        if (!channelNotActiveFlag && callTime > algTimeout + algIntetval) {
            isSipAlgNetwork = false;
        }
        sipAlgCallStartTime = -1;
        String dialogId = (String) session.getUserData();
        RingManager.stopOutgoingCallRinging(dialogId);

        session.setMedia(null);
        boolean callEmergencyGSM = false;
        if (getSessions().isEmpty()) {
            Log.d(TAG, "CALLBACK: terminated: no sessions");
            PhoneIntentActivity.callScreenClass = null;
            currentDtmfSendMode = null;
            RingManager.stopRingingMP();
            LockManager.releaseProximitySensorScreenLock();
            Bluetooth.close();
            RingManager.restoreMusic();
            DurationTimer.cancelTimerDuration();

            NotificationUtils.getInstance().removeNotificationCall();
            RingManager.setSpeaker(false);
            restoreNativeSettings();
            AcAudioManager.getInstance().setOutOfCallSpeakerState(false);
            AcAudioManager.getInstance().setCurrentAudioRoute(AudioRoute.HEADSET);
            muteState = false;
            WifiManagmentManager.getInstance().onEndCall();
            callEmergencyGSM = EmergencyVoipManager.getInstance().onEndCall(reasonCode);
            LocationUpdater.getInstance().onEndCall();
            NotificationUtils.getInstance().setRegisterState(isRegistered());
        } else {
            Log.d(TAG, "CALLBACK: terminated, sessions size: " + getSessions().size());
            DurationTimer.removeSession(session);
            // With one call left, a held call is resumed and setCurrentSession(null) picks it as
            // current.
            if (getSessions().size() == 1) {
                Session sessionHold = getSession(getSessions().get(0));
                if (sessionHold.isHoldFlag()) {
                    MVPhoneCommands.setHold(false, getSessions().get(0), null);
                }
                setCurrentSession(null);
            }
        }

        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            LogoutManager.closeApplication(false);
        } else {

            // The lock and keyguard are acquired and released in pairs, which leaves the keyguard
            // enabled after the call.
            BaseToolbarActivity.acquireActiveCallLock();
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());
            BaseToolbarActivity.releaseActiveCallLock();
            GUIUtils.enableKeyguard(AndroidAdapter.getContext());
            addCurrentCallToDB(session);
         
            List<UsingCodec> videoNow = session.getUsingVideoCodecs(true);
            if(videoNow != null && !videoNow.isEmpty()) {
            	VideoBaseActivity.videoStateByContact = true;
            }

            // A call still ringing keeps its incoming screen, so the end-of-call UI and tones are
            // skipped.
            if (getIncomingSessionId() != null) {
                Log.e(TAG, "there is an active incoming call don't close the screen");
            } else {
                GUIUtils.enableKeyguard(AndroidAdapter.getContext());

                SipResponse sipResponse = null;
                int statusCode = 0;
                if (sipMessage instanceof SipResponse) {
                    try{
                        sipResponse = (SipResponse) sipMessage;
                        statusCode = sipResponse.getStatusCode();
                    }catch(Exception e){}
                }
                if(reasonCode == 4){

                    final SipResponse finalSipResponse = sipResponse;
                    if(PicoUtils.getStringBoolean(R.string.use_hang_up_tone)){
                        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener(){
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                endGUIandAudioManger(finalSipResponse, reasonCode, null);
                                RingManager.setPlayAoudioFileState(false);
                            }
                        };
                        RingManager.startRingingMP("hangup_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), onCompletionListener);
                    }
                    else{
                        endGUIandAudioManger(finalSipResponse, reasonCode, null);
                    }
                }
                else if (statusCode == BUSY_SIGNAL) {
                        final SipResponse finalSipResponse = sipResponse;
                        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener(){
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                endGUIandAudioManger(finalSipResponse, reasonCode, null);
                                RingManager.setPlayAoudioFileState(false);
                            }
                        };
                        RingManager.startRingingMP("busy_tone.wav", false, AcAudioManager.getInstance().getOutOfCallSpeakerState(), onCompletionListener);
                    }
                    else {
                        endGUIandAudioManger(sipResponse, reasonCode, session);
                    }
                CallBackHandler.loginStateChangedGUI();
                if (reasonCode == 1) {
                    isSipAlgNetwork = true;
                }
				removeConference();
				GUIUtils.stopVibrator();
				
				if (callEmergencyGSM) {
                    EmergencyVoipManager.getInstance().makeGSMCall();
                }
            }
        }
    }

    /**
     * Only reason code 3 passes the SIP response on to the UI; the session argument is not used.
     */
    private void endGUIandAudioManger(SipResponse sipResponse, int reasonCode, Session session) {
        CallBackHandler.terminateCall(reasonCode != 3 ? null : sipResponse, reasonCode);
        RingManager.stopIncomingCallRinging(isActiveCall());
        RingManager.stopRingingMP();
        AcAudioManager.getInstance().stopIncomingCallBeeping();
    }

    /**
     * Drops the session's previous codec lists, which changedRTP compares the new ones against.
     */
    public void reinviteFail(Session session, boolean atServer, int code, SipResponse response) {
        session.clearPrevUsingCodecs();
    }

    /**
     * The dialog must exist and have media, or a NullPointerException follows; only audio streams
     * get the volume.
     */
    public static void setVolume(String dialogId, int volume) {
        Session session = getSession(dialogId);
        MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
        List<RTPSession> rtpSessionsList = sessions.getRTPSessionsList();
        for (RTPSession rtpSession : rtpSessionsList) {
            if (rtpSession instanceof AudioRTPSession) {
                ((AudioRTPSession) rtpSession).setVolume(volume);
            }
        }
    }

    public static boolean isInGSMCall() {
        return inGSMCall;
    }

    public static void setInGSMCall(boolean inGSMCall) {
        MVPhoneCommands.inGSMCall = inGSMCall;
    }

    /**
     * A From number that is missing uses the display name in push mode and is otherwise logged as
     * empty.
     */
    private void addCurrentCallToDB(Session session) {
        try {
            SipContact from = getUserName(session);
            String fromNumber = from.getOriginalPhoneNumber();
            if (fromNumber == null && Prefs.getPushModeCallState()) {
                fromNumber = from.getUserName();
            }
            if (fromNumber == null) {
                fromNumber = "";
            }
            PhApp.addCurrentCallToDB = true;
            addCallToDB(session, fromNumber, from.getUserName());
        } catch (Exception e) {
            Log.e(TAG, "addCurrentCallToDB error", e);
        }

    }

    /**
     * PhApp.addCurrentCallToDB is consumed here, so each call is recorded once. A missing start
     * time gives a zero-length entry. Received calls whose channel was inactive are logged as
     * missed, and that flag is reset. Unknown numbers become "Anonymous", and push-mode calls are
     * always logged as incoming.
     */
    private void addCallToDB(Session session, String fromNumber, String fromName) {
        if (PhApp.addCurrentCallToDB) {
            PhApp.addCurrentCallToDB = false;
            long startCallTime = getCallStartTime(session);
            long endCallTime = System.currentTimeMillis();
            if (startCallTime == -1) {
                startCallTime = endCallTime;
            }
            CallType type = MiniphoneUtils.getTerminatedCallType(session);
            int callType = 0;
            // fills the display name cache for this session
            getSipContactDisplayName(session);
            if (type == CallType.DIALED) {
                callType = PhApp.CALLTYPEOUTGOING;
            } else if (type == CallType.RECEIVED) {
                if (channelNotActiveFlag) {
                    callType = PhApp.CALLTYPEMISSED;
                    channelNotActiveFlag = false;
                } else {
                    callType = PhApp.CALLTYPEINCOMING;
                }
            } else if (type == CallType.MISSED) {
                callType = PhApp.CALLTYPEMISSED;
            }
            if (AddressBookUtils.isUnknownNumber(fromNumber)) {
                fromNumber = "Anonymous";
            }
            if (Prefs.getPushModeCallState()) {
                callType = PhApp.CALLTYPEINCOMING;
            }
            CallsTable.getInstance().addCall(new CallEntry(fromNumber, startCallTime, endCallTime, callType, fromName, getSessionCallId(session), null));

        }
    }

    /**
     * Names are looked up by the caller's original number and cached per Call-ID; misses are not
     * cached, so they are looked up again each time.
     */
    public static String getSipContactDisplayName(Session session) {
        String uid = getSessionDialogId(session);
        String sipContactDisplayName = sipContactDisplayNameList.get(uid);
        if (sipContactDisplayName == null) {
            SipContact sipContact = getUserName(session);
            String callerId = sipContact.getOriginalPhoneNumber();
            sipContactDisplayName = AddressBookUtils.getNameByPhoneNumber(callerId);
            if (sipContactDisplayName != null) {
                sipContactDisplayNameList.put(uid, sipContactDisplayName);
            }
        }
        return sipContactDisplayName;
    }

    /**
     * Picks the remote party: the From party when its user differs from the account's user
     * (incoming), otherwise the To party. If the request carries Diversion headers, the From
     * party's name is returned when it is not empty. A missing party or any failure gives
     * "Anonymous".
     */
    public static SipContact getUserName(Session session) {
        if (session == null) {
            return null;
        } else {
            SipContact displayName;
            try {
                From fromUser = null;
                To toUser = null;
                Diversion[] sipDiversions = null;

                try{
                    fromUser = session.getInitialRequest().getFrom();
                    toUser = session.getInitialRequest().getTo();
                    sipDiversions = session.getInitialRequest().getDiversions();
                }catch(SipException e){
                    Log.e(TAG, "sip error", e);
                    displayName = new SipContact("", "");
                }

                SipContact fromUserName = getNameFromSipAddress(session, fromUser);
                SipContact toUserName = getNameFromSipAddress(session, toUser);
                if (sipDiversions != null && sipDiversions.length > 0) {
                    Diversion sipDiversion = sipDiversions[0];
                    displayName = getNameFromSipAddress(session, fromUser);
                    if (displayName == null || displayName.getUserName().equals("")) {
                    }
                    else {
                        return displayName;
                    }
                }

                if (fromUserName == null || toUserName == null) {
                    displayName = new SipContact("Anonymous", "Anonymous");
                } else {
                    boolean isIncoming = !getAccount().getUserName().equals(fromUser.getNameAddress().getAddress().getUserName());
                    displayName = isIncoming ? fromUserName : toUserName;
                }
            } catch (Throwable e) {
                displayName = new SipContact("Anonymous", "Anonymous");
            }
            return displayName;
        }
    }

    /**
     * The phone number is the push caller's name in push mode and otherwise the address user. The
     * caller ID is the session's ORIGINAL_NUMBER property if set, otherwise the address user. An
     * address-book result equal to the caller ID means no match, so the SIP display name is used,
     * then the caller ID, then "". Surrounding quotes are removed.
     */
    private static SipContact getNameFromSipAddress(Session session, SipAddress sipAddress) {
        SipContact contact = new SipContact();

        String calleeNumber;
        if (Prefs.getPushModeCallState()) {
            String userPhone = currentSessionUserNamePushCall;
            calleeNumber = currentSessionUserNamePushCall;
        } else {
            calleeNumber = sipAddress.getNameAddress().getAddress().getUserName();
            if (calleeNumber == null) {
                calleeNumber = "";
            }
        }
        String callerId;
        if (session.getProperty(ORIGINAL_NUMBER) != null) {
            callerId = String.valueOf(session.getProperty(ORIGINAL_NUMBER));
        } else {
            callerId = sipAddress.getNameAddress().getAddress().getUserName();
        }
        String displayName = AddressBookUtils.getNameByPhoneNumber(callerId);
        if (displayName.equals(callerId)) {

            displayName = sipAddress.getNameAddress().getDisplayName();
        }

        if (calleeNumber == null || calleeNumber.trim().equals("")) {
            calleeNumber = sipAddress.getNameAddress().getAddress().getUserName();
            if (calleeNumber == null) {
                calleeNumber = "";
            }
        }

        contact.setPhoneNumber(calleeNumber);
        contact.setOriginalPhoneNumber(callerId);

        if (displayName == null || displayName.trim().equals("")) {
            displayName = contact.getOriginalPhoneNumber();
        }

        if (displayName == null) {
            displayName = "";
        }

        displayName = PicoUtils.stripLeadingAndTrailingQuotes(displayName);

        contact.setUserName(displayName);

        return contact;
    }

    /**
     * Rejects with 486 while an outgoing call is still unanswered or when the session limit is
     * reached; the secure client first hangs up its active call in that case. A replaced session
     * that is not itself ringing is hung up and the new one answered at once. Otherwise the call
     * is rejected and logged as missed during a GSM call or while another call is unanswered. The
     * secure client answers automatically. In all other cases the phone rings and opens
     * IncomingCallActivity.
     */
    public void incomingSession(Session session, Session replacedSession) {
        Log.d(TAG, "CALLBACK: incomingSession " + session);
        if (PicoUtils.getStringBoolean(R.string.hot_mobile_enable)) {
            boolean hotForwardingState;

            hotForwardingState = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.HOT_FORWARDING);
            if (!hotForwardingState) {
                Log.i(TAG, "hotmobile forwarding disabled");
                return;
            }
        }

        if (isCalling()) {
            Log.i(TAG, "can't recive calls during the act of calling another");
            try {
                session.reject(BUSY_SIGNAL);
            } catch (SipException e) {
                Log.e(TAG, "reject error", e);
            }
        } else if (getSessions().size() - 1 >= PicoUtils.getMaxNrOfSipSessions()) {
            Log.i(TAG, "reached the limit of sessions");
            if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                Session activeSession = getActiveSession(true);
                if (activeSession != null) {
                    hangupCall(activeSession);
                }
            }
            try {
                session.reject(BUSY_SIGNAL);
            } catch (SipException e) {
                Log.e(TAG, "reject error", e);
            }
        } else {
            Log.d(TAG, "Sessions size = " + getSessions().size());
            // Ring settings are saved only when this is the first or only call.
            if (getSessions().size() < 2) {
                saveAudioSettings();
                saveNativeSettings();
            }

            final SipContact contact;
            SipAddress sipAdd;

            try {
                sipAdd = session.getInitialRequest().getFrom();
                contact = getNameFromSipAddress(session, sipAdd);
            } catch (SipException e) {
                Log.e(TAG, "reject error", e);
                return;
            }

            // The user ID is the lowercased From address with its first "sip:" removed.
            String userId = sipAdd.getNameAddress().getAddress().toString();
            // Strip away "sip:"
            userId = userId.toLowerCase().replaceFirst("sip:", "");
            Log.d(TAG, "incoming session user=" + userId);
            
            if (replacedSession == null || isIncomingCall(replacedSession) ) {

                String userName = getSipContactDisplayName(session);

                SessionCallInfo sessionInfo = new SessionCallInfo(session.getDialog().getDialogId().getCallId());
                sessionInfo.setUserId(userId);
                sessionInfo.setDisplayName(userName);
                sessionInfo.setCallState(CallState.INCOMING_RING);
                session.setProperty("SESSION_KEY", sessionInfo);

                if (isInGSMCall()) {
                    Log.i(TAG, "incoming call during GSM call");
                    try {
                        session.reject(BUSY_SIGNAL);
                        long currentTime = System.currentTimeMillis();
                        CallsTable.getInstance().addCall(
                                new CallEntry(contact.getPhoneNumber(), currentTime, currentTime, PhApp.CALLTYPEMISSED, contact.getUserName(), getSessionCallId(session), null));
                    } catch (SipException e) {
                        Log.e(TAG, "cannot get From", e);
                    }
                } else if (MiniphoneUtils.hasOtherNotAnsweredSession(session)) {
                    try {
                        long currentTime = System.currentTimeMillis();
                        session.reject(BUSY_SIGNAL);
                        CallsTable.getInstance().addCall(
                                new CallEntry(contact.getPhoneNumber(), currentTime, currentTime, PhApp.CALLTYPEMISSED, contact.getUserName(), getSessionCallId(session), null));
                    } catch (Throwable e) {
                        Log.e(TAG, "reject error", e);
                    }
                } else if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
                    accept(session);
                } else {
                    RingManager.stopMusic();
                    ringing(session);

                    Log.d(TAG, "not in call unloack phone");
                    BaseToolbarActivity.acquireActiveCallLock();
                    GUIUtils.disableKeyguard(AndroidAdapter.getContext());
                    Log.d(TAG, "start session incoming call");

                    try {

                        PhApp.addCurrentCallToDB = true;
                        Log.i(TAG, "incoming call from :" + contact);

                        terminatedCallFlag = false;
                        IncomingCallActivity.resetParams();
                        Intent mainIntent = new Intent(AndroidAdapter.getContext(), IncomingCallActivity.class);
                        mainIntent.putExtra("callee", contact.getUserName());
                        mainIntent.putExtra("callee_number", contact.getPhoneNumber());

                        try{
                            if (Prefs2.getEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
                                mainIntent.putExtra("video_in_sdp", hasActiveVideo(session.getInitialRequest()) );
                            }
                        } catch(Exception e){
                            
                        }
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LockManager.releaseProximitySensorScreenLock();
                        LockManager.releaseActiveCallLock();
                        AndroidAdapter.getContext().startActivity(mainIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "cannot start intent", e);
                    }
                }
            } else {
                hangupCall(replacedSession);

                SessionCallInfo sessionInfo = new SessionCallInfo(session.getDialog().getDialogId().getCallId());
                sessionInfo.setUserId(userId);
                sessionInfo.setDisplayName(userId);
                sessionInfo.setCallState(CallState.INCOMING_RING);
                session.setProperty("SESSION_KEY", sessionInfo);
                session.setUserData(userId);
                accept(session);
            }
        }
    }

    public static String getUserId(String dialogId) {
        Session session = getSession(dialogId);
        return (session == null) ? null : (String) session.getUserData();
    }

    /**
     * Returns the Call-ID of the first active session that is not held, or null.
     */
    public static String getActiveSessionID() {
        return getActiveSessionID(false);
    }
    
    /**
     * With forceGet true, a held active session counts too.
     */
    public static String getActiveSessionID(boolean forceGet) {
        Session session = getActiveSession(forceGet);
        if (session != null) {
            if (session.getDialog() != null && session.getDialog().getDialogId() != null) {
                return session.getDialog().getDialogId().getCallId();
            }
        }
        return null;
    }
    
    public static String getCurrentSessionID() {
        Session session = getCurrentSession();
        if (session != null) {
            if (session.getDialog() != null && session.getDialog().getDialogId() != null) {
                return session.getDialog().getDialogId().getCallId();
            }
        }
        return null;
    }
    
    public static List<SessionCallInfo> getSessionCallInfoList() {
        return getSessionCallInfoListExcept(null);
    }

    /**
     * Despite the log text, only sessions that are active, held and not terminated are collected,
     * optionally leaving out the one whose dialog ID matches the given info.
     */
    public static List<SessionCallInfo> getSessionCallInfoListExcept(SessionCallInfo exception) {
        List<SessionCallInfo> sessionCallInfoList = new ArrayList<SessionCallInfo>();

        Log.d(TAG, "getting all sessions");
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            if (!session.isHoldFlag() || !session.isActive()) {
                Log.d(TAG, "Not adding active session");
                continue;
            }
            Log.d(TAG, "Adding hold session");
            DialogState dialogState = session.getState();
            if (dialogState != DialogState.TERMINATED) {
                SessionCallInfo infoSession = (SessionCallInfo) session.getProperty("SESSION_KEY");

                if (exception != null) {
                    if (!exception.getDialogId().equals(infoSession.getDialogId())) {
                        sessionCallInfoList.add(infoSession);
                    }
                } else {
                    sessionCallInfoList.add(infoSession);
                }
            }
        }

        return sessionCallInfoList;
    }

    public static SessionCallInfo getSessionCallInfo(String dialogId) {
        Session session = getSession(dialogId);
        return getSessionCallInfo(session);
    }
    
    /**
     * Returns null for a null session or one without "SESSION_KEY".
     */
    private static SessionCallInfo getSessionCallInfo(Session session) {
     	return (session != null) ? (SessionCallInfo) session.getProperty("SESSION_KEY") : null;
    }

    /**
     * First session whose state is INCOMING_RING, or null.
     */
    public static String getIncomingSessionId() {
        List<String> sessions = getSessions();
        if (sessions != null) {
            for (String sessionId : sessions) {
                SessionCallInfo info = getSessionCallInfo(sessionId);
                if (info != null && info.getCallState() == CallState.INCOMING_RING) {
                    return sessionId;
                }

            }
        }
        return null;
    }

    public static String getOutgoingSessionId() {
        List<String> sessions = getSessions();
        for (String sessionId : sessions) {
            SessionCallInfo info = getSessionCallInfo(sessionId);
            if (info.getCallState() == CallState.OUTGOING_RING) {
                return sessionId;
            }

        }
        return null;
    }

    /**
     * True at or above the configured maximum, so call() refuses a new outgoing call.
     */
    public static boolean isReachedMaxSessions() {

        if (getSessions().size() >= PicoUtils.getMaxNrOfSipSessions()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks every session as in conference and unholds the held ones; when their media restarts,
     * initRtpSessions joins all audio to the conference.
     */
    public static void mergeSessions() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo info = getSessionCallInfo(session);
            info.setInConference(true);
            if (session.isHoldFlag()) {
                Log.d(TAG, "session is OnHold");
                hold(session, false, null);
            }
        }
    }

    /**
     * Takes every session out of the conference, detaches its audio, then holds all sessions
     * except the given one and unholds that one if it was held.
     */
    public static void splitSessions(String activeSessionID) {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            Log.d(TAG, "Splitting session: " + session.getDialog().getDialogId());
            SessionCallInfo info = getSessionCallInfo(session);
            info.setInConference(false);
            MediaRTPSessions rtpSessions = (MediaRTPSessions) session.getMedia();
            if (rtpSessions == null) {
                break;
            }
            List<RTPSession> rtpSessionList = rtpSessions.getRTPSessionsList();
            for (RTPSession rtpSession : rtpSessionList) {
                if (rtpSession.rtpSessionType == RTPSessionType.AUDIO) {
                    AudioRTPSession ars = (AudioRTPSession) rtpSession;
                    ars.removeFromConference();
                }
            }

        }
        setAllSessionsOnHoldExcept(getSession(activeSessionID));
    }

    /**
     * A conference needs at least two sessions and at least one flagged in conference.
     */
    public static boolean isInConference() {
        boolean rc = false;
        List<Session> sessions = phone.getSessions();
        if (sessions.size() < 2) {
            return rc;
        }
        for (Session session : sessions) {
            SessionCallInfo info = getSessionCallInfo(session);
            if (info != null && info.isInConference()) {
                rc = true;
                break;
            }

        }
        return rc;
    }

    private static void removeConference() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo info = getSessionCallInfo(session);
            if (info != null) {
                info.setInConference(false);
            }

        }
    }

    /**
     * The transfer waits for the hold reinvite to finish and goes ahead only if the session really
     * ended up held.
     */
    public static void blindTransfer(final String activeSession, final String phoneNumber) {
        MVPhoneCommands.setHold(true, activeSession, new ReinviteDoneCallback() {

            public void reinviteDone(Session session) {
                if (session.isHoldFlag()) {
                    try {
                        phone.blindTransfer(getSession(activeSession), phoneNumber);
                    } catch (SipException e) {
                        Log.d(TAG, "blindTransfer error", e);
                    }
                }
            }

        });
    }

    /**
     * The info is read from the active session. When that side placed the call, the transfer is
     * attempted and false is returned even if it succeeded; otherwise nothing is sent and true is
     * returned.
     */
    public static boolean attendedTransfer(String activeSession, String referSession) {
        Session referSessionObject = getSession(referSession);
        Session activeSessionObject = getSession(activeSession);
        SessionCallInfo referSessionInfo = getSessionCallInfo(activeSessionObject);
        boolean rc = true;
        if (referSessionInfo.isiMakeTheCall()) {
            try {
                phone.attendedTransfer(referSessionObject, activeSessionObject);
            } catch (SipException e) {
                Log.d(TAG, "attendedTransfer error", e);
            }
            rc = false;
        }
        return rc;
    }

    public static boolean isInTransferCallState() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            SessionCallInfo info = getSessionCallInfo(session);
            if (info != null && info.getCallState() == CallState.TRANSFER) {
                return true;
            }

        }
        return false;
    }

    /**
     * An unknown ID falls back to the only session when exactly one exists; otherwise false.
     */
    public static boolean isIMakeSessionOnHold(String uid) {
        boolean rc = false;
        Session session = getSession(uid);
        if (session == null) {
            // Only works when only one session
            List<Session> sessions = phone.getSessions();
            if (sessions.size() != 1) {
                return rc;
            }
            session = sessions.get(0);
        }

        SessionCallInfo sci = getSessionCallInfo(session);
        if (sci != null) {
            rc = sci.isiMakeTheHold();
        }

        return rc;
    }

    /**
     * Linear search by Call-ID; an ID of "" matches the first session that has no Call-ID.
     */
    public static Session getSession(String dialogId) {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            String uid = getSessionDialogId(session);
            if (uid.equals(dialogId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Uses the dialog Call-ID, then the initial request Call-ID, and "" when neither is available
     * or the session is null.
     */
    public static String getSessionDialogId(Session session) {
        if (session == null) {
            return "";
        }
        String dialogId = null;

        Dialog dialog = session.getDialog();
        if ((dialog != null) && (dialog.getDialogId() != null)) {
            dialogId = dialog.getDialogId().getCallId();
        }

        if (dialogId == null) {
            dialogId = "";
            try {
                dialogId = session.getInitialRequest().getCallId();
            } catch (Throwable e) {
                // ok, initialrequest not avaible
            }
        }

        return dialogId;
    }

    public static List<String> getSessions() {

        List<Session> sessions = phone.getSessions();
        List<String> res = new ArrayList<String>();
        for (Session session : sessions) {
            res.add(getSessionDialogId(session));
        }
        return res;
    }

    public synchronized static Session getActiveSession() {
    	return getActiveSession(false);
    }

    /**
     * Returns the first active session; held sessions qualify only when inConference is true.
     */
    public synchronized static Session getActiveSession(boolean inConference) {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            if (session.isActive() && (inConference || !session.isHoldFlag())) {
                return session;
            }
        }
        return null;
    }

    // Hold one session in a conference = hold everyone in conference
    public static void setHold(boolean hold, String uid, ReinviteDoneCallback reinviteDoneCallback) {
        // Incoming sessions still ringing are never put on hold.
        if (isInConference()) {
            List<Session> sessions = phone.getSessions();
            for (Session session : sessions) {
                hold(session, hold, reinviteDoneCallback);
            }
        } else {
            Session session = MVPhoneCommands.getSession(uid);
            if(!isIncomingCall(session)) {
                MVPhoneCommands.hold(session, hold, reinviteDoneCallback);
            }
        }
    }

    /**
     * Records who held the call before any signalling. On hold, the RTP streams are closed first
     * and marked PAUSED, so the hold reinvite finds no running media. On unhold the session
     * becomes current before the reinvite. Returns false for a null session, missing info, or a
     * failure.
     */
    public static boolean hold(Session session, boolean hold, ReinviteDoneCallback reinviteDoneCallback) {
        if (session == null) {
            Log.d(TAG, "cannot get session with the uid !");
            return false;
        }
        SessionCallInfo sessionInfo = getSessionCallInfo(session);
        if (sessionInfo == null) {
            Log.d(TAG, "1 SessionCallInfo null");
            return false;
        }
        sessionInfo.setiMakeTheHold(hold);
        try {
            if (hold) {
                MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
                if (sessions != null) {
                    sessions.closeAllSessions(true);
                }
                sessionInfo = getSessionCallInfo(session);
                if (sessionInfo == null) {
                    Log.d(TAG, "2 SessionCallInfo null");
                    return false;
                }
                sessionInfo.setRtpState(RTPState.PAUSED);
            } else {
                setCurrentSession(session);
            }
            session.hold(hold, reinviteDoneCallback);
        } catch (Throwable e) {
            Log.e(TAG, "hold error", e);
            return false;
        }
        return true;
    }

    public static boolean hold(String dialogId, boolean hold) {
        if (dialogId == null) {
            return false;
        }
        Log.d(TAG, "hold dialogId=" + dialogId + (hold ? " ON" : " OFF"));

        Session session = getSession(dialogId);

        return MVPhoneCommands.hold(session, hold, null);
    }

    /**
     * Works on a copy because freeSession changes the phone's list. Each session is closed with
     * 486 and reported to terminated with reason 5.
     */
    public static void hangupAll() {
        Log.d(TAG, "hangup all calls");
        List<Session> sessions = new ArrayList<Session>(phone.getSessions());
        for (Session session : sessions) {
            session.setCloseStatusCode(BUSY_SIGNAL);
            session.hangup(false);
            phone.freeSession(session);
            mvPhoneCommands.terminated(session, 5, null);
        }
    }

    /**
     * Does nothing with one session or none. Every other active, unheld session is held, and the
     * target is unheld if it was held. With two or more sessions the target must not be null.
     */
    public static void setAllSessionsOnHoldExcept(Session activeSession) {
        List<Session> sessions = phone.getSessions();
        String activeCallUid = null;
        if (sessions.size() > 1) { // Only if sessions size > 1

            for (Session session : sessions) {
                if (session != activeSession && session.isActive() && !session.isHoldFlag()) {
                    String activeSessionUid = (String) activeSession.getUserData();
                    String heldSessionUid = (String) session.getUserData();
                    Log.d(TAG, "accept second call uid=" + activeSessionUid + " set the first call uid=" + heldSessionUid + " on hold");
                    activeCallUid = getSessionDialogId(session);
                    MVPhoneCommands.hold(activeCallUid, true);
                }
            }
            if (activeSession.isHoldFlag()) {
                MVPhoneCommands.hold(getSessionDialogId(activeSession), false);
            }
        }
    }

    /**
     * A server-side dialog still in EARLY or OPENING, that is an unanswered incoming call.
     */
    public static boolean isIncomingCall(Session session) {

        boolean isIncommingCall = false;
        if (session != null) {
            Dialog dialog = session.getDialog();
 
            if (dialog != null) {
                DialogState state = dialog.getState();
                if ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsServer()) {
                    isIncommingCall = true;
                }
            }
        }
        return isIncommingCall;
    }

    public static boolean hangupCall(Session session) {
        return hangup(session, BUSY_SIGNAL);
    }

    public static boolean hangupCall(String dialogId) {
        Log.d(TAG, "hangupCall uid=" + dialogId);
        return hangup(dialogId, BUSY_SIGNAL);
    }

    public static boolean hangup(String dialogId, int reasonCode) {
        Log.d(TAG, "hangup " + dialogId);
        Session session = MVPhoneCommands.getSession(dialogId);
        return hangup(session, reasonCode);
    }

    /**
     * Any non-zero reason sets the close status to 486; the value itself is not used further. An
     * unanswered incoming call is reported to terminated with reason 6, everything else with 5.
     * For an outgoing INVITE still in OPENING, the client transaction's retransmissions are
     * stopped after hangup. The session is freed and terminated runs on this thread even when
     * there is no dialog.
     */
    public static boolean hangup(Session session, int reasonCode) {
        boolean hangupResult = false;
        // 6 when an incoming call is rejected, 5 otherwise
        int reasonCodeForTermianted = 5;
        if (session == null) {
            Log.e(TAG, "No session in hangup ?");
        } else {
            if (reasonCode != 0) {
                session.setCloseStatusCode(BUSY_SIGNAL);
            }
            Dialog dialog = session.getDialog();
            boolean isOpenAsServer = false, isInitializing = false;

            if (dialog != null) {
                isOpenAsServer = dialog.isOpenAsServer();
                DialogState state = dialog.getState();

                if (isOpenAsServer && (state == DialogState.OPENING || state == DialogState.EARLY)) {
                    isOpenAsServer = true;
                    reasonCodeForTermianted = 6;
                } else {
                    isOpenAsServer = false;
                }

                if ((!isOpenAsServer) && (state == DialogState.OPENING)) {
                    isInitializing = true;
                }
                try {
                    session.hangup(false);
                } catch (Throwable e) {
                    Log.d(TAG, "error during hangup", e);
                }

                if (isInitializing) {
                    ClientInviteTransaction cit = (ClientInviteTransaction) dialog.getInitialTransaction();
                    if (cit != null) {
                        cit.stopTransmissionJob();
                    }
                }

            }

            phone.freeSession(session);

            mvPhoneCommands.terminated(session, reasonCodeForTermianted, null);
            hangupResult = true;
        }
        return hangupResult;
    }

    /**
     * Holds every active session that is not already held, used before a new outgoing call.
     */
    private static void setAllSesstionsOnHold() {
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            if (!(session.isActive() && !session.isHoldFlag())) {
                continue;
            }
            Log.d(TAG, "session is OnHold");
            hold(MVPhoneCommands.getSessionDialogId(session), true);
        }
    }

    /**
     * Unholds only when exactly one session exists.
     */
    public static void setOneSessionUnHold() {
        List<Session> sessions = phone.getSessions();
        if (sessions.size() == 1) {
            hold(sessions.get(0), false, null);
        }
    }

    public static boolean isActiveCall() {
        return getActiveSession() != null;
    }

    /**
     * Returns -1 when the session never got a start time, that is it never connected.
     */
    public static long getCallStartTime(Session session) {
        Object timeStamp;
        long time = -1;
        try {
            timeStamp = session.getProperty(SESSION_PROPERTY_CALL_START_TIME);
            time = Long.valueOf(timeStamp.toString());

        } catch (Exception e) {

        }
        return time;
    }

    /**
     * Only OPEN-to-MODIFYING and MODIFYING-to-OPEN transitions are passed to the UI.
     */
    public void sessionStateChanged(final Session sessionObject, final DialogState prevInitialState, final DialogState newInitialState) {
        Log.d(TAG, "session:" + sessionObject + ", isInOpenState: " + (newInitialState == DialogState.OPEN));

        if ((prevInitialState == DialogState.OPEN) && (newInitialState == DialogState.MODIFYING)) {
            CallBackHandler.sipStateChange(newInitialState);
        } else if ((prevInitialState == DialogState.MODIFYING) && (newInitialState == DialogState.OPEN)) {
            CallBackHandler.sipStateChange(newInitialState);
        }
    }

    /**
     * Does nothing while registered. Otherwise setNet with all nulls clears the remembered
     * network, so isNetInitialized is false and the next non-null network is treated as changed.
     * Then LoginManager.updateAccount rebuilds the account.
     */
    public static void reLogin() {

        if (isRegistered()) {
            Log.d(TAG, "no need for reLogin. already register");

        } else {
            Log.d(TAG, "forced reLogin");
            try {
                MVPhoneCommands.setNet(null, null, null, null);
                Log.d(TAG, "setNet null");
            } catch (Exception e) {
                Log.e(TAG, "setNet error: e");
            }
            LoginManager.updateAccount();

        }

    }

    /**
     * ReinviteDoneCallback called when the reinvite that adds video is done.
     */
    private static ReinviteDoneCallback reinviteWithVideoDoneCallback = new ReinviteDoneCallback() {

        // Tells the UI only when the reinvite answer shows active video.
        public void reinviteDone(Session session) {
            if (hasActiveVideo(session.getReinviteRequest(true))) {
                CallBackHandler.reinviteAction(true, true);
            }
        }
    };

    /**
     * ReinviteDoneCallback called when reinvite setting the flow on "send and receive" have been
     * fulfilled.
     */
    private static ReinviteDoneCallback reinviteDoneCallback = new ReinviteDoneCallback() {
        public void reinviteDone(Session session) {
            CallBackHandler.sipStateChange(DialogState.OPEN);
        }
    };

    private static TransferCallbacks transferCallbacks = new TransferCallbacks() {

        // Once the transfer succeeds, the transferred call is hung up locally and the UI is told.
        public void transferSuccessCallback(Session session, SipRequest referNotify) {
            Log.d(TAG, "transfer success");
            MVPhoneCommands.hangupCall(MVPhoneCommands.getSessionDialogId(session));

            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(session), CallBackHandler.TransferState.SUCCESS);
        }

        public void transferProgressCallback(Session session, int responseCode, boolean isFinal, SipMessage response) {
            Log.d(TAG, "transfer progress");
            SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(session);
            info.setCallState(CallState.TRANSFER);
            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(session), CallBackHandler.TransferState.PROGRESS);
        }

        // Handles a REFER: the current call is held if it is not already. A new call goes to the
        // Refer-To target, marked TRANSFER and linked to the referring session. If anything fails,
        // a NOTIFY with 480 is sent. The display user is the lowercased target without its first
        // "sip:" and without anything after the last '?'; for example "sip:200@host?x=1" becomes
        // "200@host".
        public void transferIncomingREFERCallback(final Session currentSession, String referTo, String referToDisplayName, Map<String, List<SipHeader>> additionalHeaders, final SipRequest refer) {
            Log.d(TAG, "transfer incoming");
            if (!currentSession.isHoldFlag()) {
                Log.d(TAG, "session is active - set on hold ");
                String dialogId = currentSession.getDialog().getDialogId().getCallId();

                MVPhoneCommands.setHold(true, dialogId, null);

            }
            Account account = currentSession.getAccount();
            String userName = referTo.toLowerCase().replaceFirst("sip:", "");
            // drop URI headers after '?'
            int index = userName.lastIndexOf("?");
            if (index != -1) {
                userName = userName.substring(0, index);
            }


            try {
            	boolean videoEnabled = (Prefs2.getEnum(PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) ? true : false;
                Session finalRecipient = phone.makeCall(account, MVPhoneCommands.fixToASCII(referTo), referToDisplayName, null, additionalHeaders, videoEnabled, false);
                Dialog dialog = finalRecipient.getDialog();

                String sessionId = null;
                if ((dialog != null) && (dialog.getDialogId() != null)) {
                    sessionId = dialog.getDialogId().getCallId();
                }
                if (sessionId == null) {
                    sessionId = finalRecipient.getInitialRequest().getCallId();
                }

                SessionCallInfo sessionInfo = new SessionCallInfo(sessionId);
                sessionInfo.setUserId(referTo);
                sessionInfo.setDisplayName(userName);
                sessionInfo.setCallState(CallState.TRANSFER);
                finalRecipient.setProperty("SESSION_KEY", sessionInfo);

                finalRecipient.setUserData(userName);
                phone.setTransfer(currentSession, finalRecipient);
                finalRecipient.startCalling();

            } catch (Throwable e) {
                currentSession.sendReferNotify(480, null);
            }
    	
        }

        // A failed transfer returns the call to CONNECTED, unholds it and tells the UI.
        public void transferFailedCallback(Session referingSession, int responceCode, boolean isFinal, SipMessage response) {
            Log.d(TAG, "transfer faild");
            SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(referingSession);

            info.setCallState(CallState.CONNECTED);
            MVPhoneCommands.setHold(false, MVPhoneCommands.getSessionDialogId(referingSession), null);
            CallBackHandler.onTransfer(MVPhoneCommands.getSessionDialogId(referingSession), CallBackHandler.TransferState.FAIL);
        }
    };

    private static STUNCallback stunCallBack = new STUNCallback() {

        // STUN for incoming INVITEs and reinvites always counts as success and is always reported.
        // For outgoing requests -1, -2 and -3 map to timeout, bad response and send failure and
        // return false; any other value is success. Only failures are reported to the UI.
        public boolean stunResponse(Session session, STUNSessionType type, int Stunresult) {
            Log.d(TAG, "Stun response = " + Stunresult);

            boolean returnValue;
            StunResult res;
            if (type == STUNSessionType.INCOMING_INVITE || type == STUNSessionType.INCOMING_REINVITE) {
                returnValue = true;
                res = StunResult.SUCCESS;
                CallBackHandler.onStunResponse(session, res);
            } else {
                switch (Stunresult) {
                    case -1 :
                        returnValue = false;
                        res = StunResult.RESPONSE_TIMEOUT;
                        break;
                    case -2 :
                        returnValue = false;
                        res = StunResult.BAD_RESPONSE;
                        break;
                    case -3 :
                        returnValue = false;
                        res = StunResult.CANNOT_SEND_REQUEST;
                        break;
                    case 0 :
                        returnValue = true;
                        res = StunResult.SUCCESS;
                        break;
                    default :
                        returnValue = true;
                        res = StunResult.SUCCESS;
                }
                if (res != StunResult.SUCCESS) {
                    CallBackHandler.onStunResponse(session, res);
                }
            }
            return returnValue;
        }
    };

}
