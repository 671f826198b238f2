/*
 * Maps configuration attributes between two key spaces. Each constant carries a cmms key, used to
 * read a value from a CMMS service definition, resource allocation or login response, and a cms
 * key, under which that value is written into a CombinedLoginResultWrapper. A typical copy goes
 * through a set overload, which calls the matching get overload with the cmms key and stores the
 * result under the cms key. The constants also test whether a service or resource type equals
 * their cmms key, and getAttribute turns a raw cmms key back into a constant. A per-constant
 * static flag is carried along for callers to read.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

/**
 * A constant listed with a single key uses it as both the cms and the cmms key. A constant listed
 * with two keys gives the cms key first and the cmms key second. A trailing true marks the
 * constant static; without it the flag is false.
 */
public enum CmsCmmsAttribute {
    /*
     * CMS attributes map to CMMS keys
     */
    CALL_SERVICE_TYPE("com.ixlator.cmms.service.call", true),
    /**
     * Type constants like this one hold a type value rather than an attribute name: isResource
     * compares a resource's type with it, and isService does the same for the service-type
     * constants.
     */
    CALL_RESOURCE_TYPE("com.ixlator.resource.voip.sbc", true),
    CALL_USERNAME("com.ixlator.cmms.application.call.username", true),
    CALL_AUTHEMTICATION_NAME("com.ixlator.cmms.application.call.authentication.username", true),
    CALL_DOMAIN("com.ixlator.cmms.application.call.domain.name", true),
    CALL_PASSWORD("com.ixlator.cmms.application.call.authentication.password", true),
    CALL_SSW_ADDRESS("com.ixlator.cmms.application.call.ssw.address", true),
    CALL_SSW_PORT("com.ixlator.cmms.application.call.ssw.port", true),
    CALL_SSW_TRANSPORT("com.ixlator.cmms.application.call.transport.type", true),
    CALL_REGISTRATION_EXPIRES("sip.register.expires", true),
    DTMF("dtmf.send.mode", true),
    CONNECTION_POLICY("connection.policy", true),
    UPDATE_VERSION_AVAILABLE("com.ixlator.cmms.version.update.available", true),
    UPDATE_VERSION_NUMBER("com.ixlator.cmms.version.update.number", true),
    UPDATE_VERSION_LINK("com.ixlator.cmms.version.update.link", true),
    UPDATE_VERSION_IS_CRITICAL("com.ixlator.cmms.version.update.critical", true),
    AUTO_STARTUP_MODE("auto.startup.mode", true),
    CHAT_SERVICE_TYPE("com.ixlator.cmms.service.chat", true),
    CHAT_RESOURCE_TYPE("com.ixlator.resource.im", true),
    /**
     * CS_RESOURCE_TYPE_PRIMARY and CS_RESOURCE_TYPE_SECONDARY below repeat this primary key and
     * the secondary key on the next line. Both pairs read the same value from a given source, and
     * getAttribute for either key always returns the CHAT constant because it is declared first.
     */
    CHAT_RESOURCE_TYPE_PRIMARY("com.ixlator.allocation.primary.resource", true),
    CHAT_RESOURCE_TYPE_SECONDARY("com.ixlator.allocation.secondary.resource", true),
    CS_RESOURCE_TYPE("com.ixlator.resource.crs", true),
    CS_RESOURCE_TYPE_PRIMARY("com.ixlator.allocation.primary.resource", true),
    CS_RESOURCE_TYPE_SECONDARY("com.ixlator.allocation.secondary.resource", true),
    VIDEO_SERVICE_TYPE("com.ixlator.cmms.service.video", true),
    /**
     * First constant with two distinct keys: the value read under the cmms key (the call SIP
     * source port) is written into the wrapper as sip.src.port, which is also what getKey returns.
     */
    SIP_SRC_PORT("sip.src.port", "com.ixlator.cmms.application.call.sip.source.port", true),
    CMS_SIP_ALG_INVITE_TIMEOUT("com.upc.pcs.sip.alg.invite.timeout", "com.ixlator.application.client.sip.alg.invite.timeout", true),
    CMS_SIP_REGISTER_WAIT_TIMEOUT("com.upc.pcs.sip.register.wait.timeout", "com.ixlator.application.client.sip.register.wait.timeout", true),
    CMS_SIP_UREGISTER_TIMEOUT("com.upc.pcs.sip_unregister_timeout", "com.ixlator.application.client.sip.unregister.timeout", true),
    CALL_INTERCEPTION_ENABLED("call.interception.enabled", "enable.call.interception", true),
    SRTP_ENABLED("srtp.enabled", "enable.srtp", true),
    VIDEO_SETTING("video.setting", true),
    XMPP_JID("com.oblezo.xmpp.jid", "com.ixlator.cmms.application.chat.username", true),
    XMPP_DOMAIN("com.oblezo.xmpp.domain", "com.ixlator.cmms.application.chat.domain.name", true),
    XMPP_PASSWORD("com.oblezo.xmpp.password", "com.ixlator.cmms.application.chat.authentication.password", true),
    XMPP_HOST("com.oblezo.xmpp.host",true),
    XMPP_PORT("com.oblezo.xmpp.port",true),
    XMPP_SECONDARY_HOST("com.oblezo.xmpp.secondary.host", true),
    XMPP_SECONDARY_PORT("com.oblezo.xmpp.secondary.port", true),
	XMPP_TLS_ENALBE("com.oblezo.xmpp.tls.enabled",true),
    XMPP_PRESENCE_PRIORITY("com.oblezo.xmpp.presence.priority.android", true),
    STUN_RESOURCE_TYPE("com.ixlator.resource.voip.stun", true),
    STUN_HOST("stun_host", true),
    STUN_PORT("stun_port", true),
    STUN_TIMEOUT("stun_timeout", "com.ixlator.stun.timeout", true),
    STUN_SETTING("stun_setting", "com.ixlator.stun.setting", true),
    STUN_SIP("stun_sip", "com.ixlator.stun.sip.enabled", true),
    STUN_RTP("stun_rtp", "com.ixlator.stun.rtp.enabled", true),
    CONTENT_SHARING_ENABLE("com.ixlator.cs.enable", true),
    CONTENT_SHARING_PRIMARY_IP("com.ixlator.cs.primary.host", true),
    CONTENT_SHARING_SECONDARY_IP("com.ixlator.cs.secondary.host", true),
    CONTENT_SHARING_PRIMARY_PORT("com.ixlator.cs.primary.port", true),
    CONTENT_SHARING_SECONDARY_PORT("com.ixlator.cs.secondary.port", true),
    CODECS_ATTRIBUTE("com.ixlator.audio.codecs", true),
    AUDIO_CONFIGURATION("com.ixlator.audio.configuration", true),
    SMS_ENABLE("SMS.send.mode", "enable.sms", true),
    CONN_POLICY_DEFAULT_SETTNGS("conn.policy.default.setting", true),
    SMS_MOBOLIE_LIST("sms.mobile.list", true),
    /**
     * From here to the end of the list no constant passes a flag, so isStatic returns false for
     * each of them, while every constant above returns true.
     */
    CMS_SIP_PHONE_NUMBER( "com.upc.user.display.name", "com.ixlator.cmms.application.client.preferences.public.nickname"),
    PUSH_SIP_DOMAIN("push.sip.domain"),
    PUSH_SIP_PORT("push.sip.port"),
    CMS_VOICE_MAIL_NUMBER("com.upc.voicemail.number"),
    CMS_SIP_ERRORS("com.upc.pcs.show.sip.errors", "com.ixlator.application.client.show.sip.errors"),
    CMS_SUPPORT_EMAIL("com.upc.pcs.support.email"),
    CMS_OFFLINE_MODE_COUNTER_LIMIT("com.upc.pcs.offline.mode.counter.limit","com.ixlator.feature.offline.limit"),
    CMS_REGISTRATION_FAILOVER_DELAY("com.upc.pcs.registration.failover.delay", "com.ixlator.application.client.registration.failover.delay"),
    CMS_SIP_ALG_RTP_TIMEOUT("com.upc.pcs.sip.alg.rtp.timeout"),
    CMS_ENABLE_SDP_PTIME("com.upc.pcs.sip.sdp.ptime", "com.ixlator.application.client.sip.sdp.ptime.enable"),
    CMS_ENABLE_REMOTE_PTIME("com.upc.pcs.sip.enable.remote.ptime", "com.ixlator.application.client.sip.sdp.remote.ptime.enable"),
    CMS_MIN_MISSED_CALL_DURATION_GAP("com.upc.pcs.min_missed_call_duration_gap"),
    CALL_QUALITY_ENABLED("call.quality.enabled", "com.ixlator.application.client.call.quality.enabled"),
    CALL_QUALITY_INTERVAL("call.quality.interval", "com.ixlator.application.client.call.quality.interval"),
    CALL_QUALITY_TRESHOLD("call.quality.treshold", "com.ixlator.application.client.call.quality.treshold"),
    CALL_QUALITY_MSG_INTERVAL("call.quality.msg.interval", "com.ixlator.application.client.call.quality.msg.interval"),
    CALL_QUALITY_PACKT_LOSS_LEVEL("call.quality.packet.loss.level", "com.ixlator.application.client.call.quality.packet.loss.level"),
    CALL_QUALITY_HANDOVER_RETRIES("call.quality.handover.retries", "com.ixlator.application.client.call.quality.handover.retries"),
    CALL_QUALITY_HANDOVER_THRESHOLD("call.quality.handover.threshold", "com.ixlator.application.client.call.quality.handover.threshold"),
    CALL_QUALITY_HANDOVER_RESET_NR("call.quality.handover.reset.nr", "com.ixlator.application.client.call.quality.handover.reset.nr"),
    CALL_INTERCEPTION_SETTINGS("call.interception.settings", "com.ixlator.application.client.call.interception.settings"),
    STATIC_REGISTRATION_ENABLED("static.registration.enabled"),
    STATIC_FO_ENABLED("static.call.info.enabled"),
    APP_RATING_INITIAL_MESSAGE_INTERVAL("app.rating.initial.message.interval"),
    APP_RATING_SECONDARY_MESSAGE_INTERVAL("app.rating.secondary.message.interval"),
    CMS_KEEP_ALIVE_RESUBMIT_INTERVAL("cms.keep.alive.resubmit.interval"),
	CLIENT_KEEP_ALIVE_ENABLED("com.ixlator.cmms.application.client.keep.alive.enabled"),
	CLIENT_KEEP_ALIVE_TIMEOUT_MIN("com.ixlator.cmms.application.client.keep.alive.timeout"),
    SRTP_LEVEL("com.oblezo.srtp"),
    DTMF_DURATION("com.ixlator.dtmf.duration"),
    LOGIN_BOOT_INTERVAL("com.ixlator.application.client.login.boot.interval"),
    CUSTOM_RINGTONE_ENABLED("custom_ringtone_enabled"),
    CUSTOM_CHAT_ENABLED("custom_chat_enabled"),
	WATCHDOG_INTERVAL("com.ixlator.application.client.watchdog.interval"),
	VOIP_CALL_HANDOVER_ENABLED("call.handover.enabled", "com.ixlator.application.client.call.handover.enabled"),
    VOCA_ENABLED("com.ixlator.voca.enabled"),
    VOCA_ENTERPRISE_PACK_PATH("com.ixlator.voca.enterprise.pack.path"),
    VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_USERNAME("com.ixlator.voca.enterprise.pack.download.auth.username"),
    VOCA_ENTERPRISE_PACK_DOWNLOAD_AUTH_PASSWORD("com.ixlator.voca.enterprise.pack.download.auth.password"),
	VOCA_ORGANIZATION_ENTERPRISE("com.ixlator.voca.organization.enterprises"),
    VOCA_LANGUAGE_PACK_PATH("com.ixlator.voca.language.pack.path"),
    VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_USERNAME("com.ixlator.voca.language.pack.download.auth.username"),
    VOCA_LANGUAGE_PACK_DOWNLOAD_AUTH_PASSWORD("com.ixlator.voca.language.pack.download.auth.password"),
	VOCA_ORGANIZATION_LANGUAGE("com.ixlator.voca.organization.languages"),
	WIFI_MANAGMENT_ENABLED("com.ixlator.voip.wifi.management.enabled"),
	WIFI_MANAGMENT_BLOCK_DURATION("com.ixlator.voip.wifi.management.block.duration"),
	WIFI_MANAGMENT_POPUP_DURATION("com.ixlator.voip.wifi.management.popup.duration"),
	WIFI_MANAGMENT_CHECK_REGISTER_DELAY("com.ixlator.voip.wifi.management.check.register.delay"),
	AUDIO_RECORD_ENABLED("com.ixlator.audio.record.enabled"),
	AUDIO_RECORD_LOCATIONS("com.ixlator.audio.record.locations"),
	EMERGENCY_VOIP_CALL_ENABLED("com.ixlator.voip.emergency.call.enabled"),
	EMERGENCY_VOIP_CALL_INTERVAL("com.ixlator.voip.emergency.call.interval"),
	EMERGENCY_VOIP_CALL_PRIORITY("com.ixlator.voip.emergency.call.priority"),
	SEND_LOCATION_ENABLED("com.ixlator.send.location.enabled"),
	PELEPHONE_IN_LOGIN("com.ixlator.pelephone.in.login"),
	SIP_USE_UNREGISTER_WILDCARD("com.ixlator.unregister.wildcard"),
	VIDEO_STATIC_FRAME_LAST_PICTURE("video.static.frame.last.picture"),
	NUMBER_MANIPULATION_SETTING("number.manipulation.setting"),
	LOG_LEVEL("com.oblezo.apploglevel.maximum"),
	HOME_COUNTRY_MCC("home.country.mcc", "com.ixlator.cmms.application.client.home.mcc"),
	REMOTE_SIP_ACCOUNT_CLIENT("remote.sip.account.client"),
	REMOTE_SIP_ACCOUNT_SERVER("remote.sip.account.server"),
	HOME_AND_GO_ENABLED("home.and.go.enabled"),
	HOME_AND_GO_MAC_ADDRESS("home.and.go.mac.address"),
	CLIP_HEADER_ENABLED("clip.header.enabled","com.ixlator.feature.clip"),
	CONNECTION_TYPE_HEADER_ENABLED("connection.type.header.enabled","com.ixlator.feature.connection.type.header"),
    RING_LEADER_ADDRESS("com.ixlator.corporate.directory.api.url"),
    RING_LEADER_DID("com.ixlator.user.did"),
    RING_LEADER_EXTENSION("com.ixlator.user.extension"),
	HOT_FORWARDING("com.ixlator.cmms.application.client.preferences.incoming.call.notification.enabled"),
	CHAT_ENABLED("cmms.chat.enabled"),
	BLACK_LIST("call.policy.blacklist"),
	WHITE_LIST("call.policy.whitelist"),
	RULES_LIST("nmr.rule.list"),
	CONFERENCE_ENABLED("cmms.conference.enabled"),
    /**
     * The semicolon ends the constant list. A new constant goes above it, using the constructor
     * form that gives the wanted keys and flag.
     */
    ;


    /**
     * Key used for every lookup in a CMMS source object, for the type comparisons in isService and
     * isResource, and for the reverse search in getAttribute.
     */
    private String cmms;
    // If the cms key is different from the cmms key, this will be set
    // to the key for the cms
    private String cms;
    /**
     * Set once by the constructor and exposed only through isStatic(); nothing in this enum
     * branches on it.
     */
    private boolean isStatic ;
    
    /**
     * Single-key form: the key serves as both cms and cmms key, and the constant is not static.
     */
    private CmsCmmsAttribute(String name) {
    	this(name,false);
    }

    /**
     * Same key for both sides with an explicit static flag. Java picks this overload over the
     * two-string one when the second argument is a boolean literal.
     */
    private CmsCmmsAttribute(String name,boolean isStatic) {
        this(name, name, isStatic);
    }

    /**
     * Distinct cms and cmms keys; not static.
     */
    private CmsCmmsAttribute(String cms, String cmms) {
        this(cms, cmms, false);
    }

    /**
     * All three other constructors delegate here, so the fields are assigned in one place, and
     * nothing in the enum changes them afterwards.
     */
    private CmsCmmsAttribute(String cms, String cmms, boolean isStatic) {
        this.cms = cms;
        this.cmms = cmms;
        this.isStatic = isStatic;
    }

    /**
     * Returns the cms key, the name under which set stores values in the wrapper, not the key used
     * to read from CMMS.
     */
    public String getKey() {
        return cms;
    }

    /**
     * Reads the value stored under the cmms key. For a constant with two keys, such as
     * SRTP_ENABLED, the lookup uses enable.srtp, not srtp.enabled.
     */
    public String get(CmmsApiServiceDefinition service) {
        return service.getAttribute(cmms);
    }

    /**
     * The value found under the cmms key in the attributes map is cast to String, so any other
     * value type there throws ClassCastException.
     */
    public String get(CmmsApiResourceAllocation resource) {
        return (String) resource.getAttributes().get(cmms);
    }

    /**
     * Same cmms-key lookup against a login response, so one constant can be read from whichever of
     * the three source types holds it.
     */
    public String get(CmmsApiLoginResponse calr) {
        return calr.getAttribute(cmms);
    }

    /**
     * Copies one value across key spaces: it reads from the resource with the cmms key and writes
     * under the cms key. For CALL_USERNAME both keys are equal, so the name is unchanged. For
     * XMPP_JID the chat username key is read and the value is stored as com.oblezo.xmpp.jid.
     */
    public void set(CombinedLoginResultWrapper clrw, CmmsApiResourceAllocation resource) {
        clrw.setAttribute(cms, get(resource));
    }

    public void set(CombinedLoginResultWrapper clrw, CmmsApiServiceDefinition service) {
        clrw.setAttribute(cms, get(service));
    }

    public void set(CombinedLoginResultWrapper clrw, CmmsApiLoginResponse calr) {
        clrw.setAttribute(cms, get(calr));
    }

    /**
     * Stores a caller-supplied value under the cms key without reading any CMMS source.
     */
    public void set(CombinedLoginResultWrapper clrw, String value) {
        clrw.setAttribute(cms, value);
    }

    /**
     * The service type is the receiver of equals, so a service that reports a null type makes this
     * throw NullPointerException. A service whose type is com.ixlator.cmms.service.call matches
     * CALL_SERVICE_TYPE.
     */
    public boolean isService(CmmsApiServiceDefinition service) {
        return service.getServiceType().equals(cmms);
    }

    /**
     * Same test for resource allocations: a resource of type com.ixlator.resource.voip.stun
     * matches STUN_RESOURCE_TYPE and no other constant.
     */
    public boolean isResource(CmmsApiResourceAllocation resource) {
        return resource.getResourceType().equals(cmms);
    }
    public boolean isStatic() {
		return isStatic;
	}

    /**
     * Reverse lookup by cmms key. It scans values() in declaration order and stops at the first
     * match, returning null when nothing matches, including when cmmsKey is null, since
     * equals(null) is false. A key shared by two constants resolves to the earlier one:
     * com.ixlator.allocation.secondary.resource gives CHAT_RESOURCE_TYPE_SECONDARY, never
     * CS_RESOURCE_TYPE_SECONDARY. A cms key matches only where it equals the cmms key, so
     * getAttribute("srtp.enabled") returns null.
     */
    public static CmsCmmsAttribute getAttribute(String cmmsKey) {
        CmsCmmsAttribute attribute = null;
        for(CmsCmmsAttribute cca : CmsCmmsAttribute.values()) {
            if (cca.cmms.equals(cmmsKey)) {
                attribute = cca;
                break;
            }
        }
        return attribute;
    }
}
