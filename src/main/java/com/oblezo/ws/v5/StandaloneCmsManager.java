/*
 * Answers CmsManagerInterface calls locally without contacting a server. signup and combinedLogin
 * build successful results from fixed strings, and combinedLogin fills SIP settings from the app's
 * string resources through the Context saved by the four-argument init. Errors from building these
 * results are kept in lastExceptionMessage and reported by getLastErrorFromCMS. Token, keep-alive,
 * SMS, callback and login-method calls throw UnsupportedOperationException.
 */
package com.oblezo.ws.v5;

import android.content.Context;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.TokenResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneCmsManager implements CmsManagerInterface {
	// The TAG used for output to LogCat.
	private final static String TAG = "SA_CMS";
	private Context context;
	/**
	 * Returned by getUniqueUserIdentifier and set as the CMS unique id in signup, so both report
	 * the same value.
	 */
	private static final String DUMMY_UNIQUE_USER_IDENTIFIER = "DUMMY_UNIQUE_USER_IDENTIFIER";
	/**
	 * Written only when signup or combinedLogin fails and never cleared; getLastErrorFromCMS reads
	 * it.
	 */
	private String lastExceptionMessage;

	/**
	 * The only init overload that stores the context; combinedLogin needs it, and without this
	 * call context stays null and combinedLogin throws a NullPointerException that its catch does
	 * not handle.
	 */
	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
		this.context = context;
	}

	@Override
	public SRW signup(String uniqueUserIdentifier) {
		SignupResultWrapper srw = new SignupResultWrapper();
		srw.setAt("dummy_SRW_authorization_token");
		srw.setFr(OperationFailureReasons.NONE);
		srw.setOr(true);
		srw.setSt("dummy_SRW_server_token");
		SRW result = null;
		try {
			SRW res = new SRW(srw);
			res.setXsiUsername(null);
			res.setXsiUrl(null);
			res.setXsiEnabled(false);
			res.setCmsUniqueId(DUMMY_UNIQUE_USER_IDENTIFIER);
			result = res;
		} catch (Exception e) {
			lastExceptionMessage = "Exception in signup: " + e.getMessage();
			return null;
		}
		return result;
	}

	@Override
	public TokenResultWrapper getToken() {
		throw new UnsupportedOperationException("getToken is not supported");
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		// Delegates with a new UiInfo; the uiInfo argument of the other overload is not read
		// either.
		return combinedLogin(new UiInfo());
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
		CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();
		clrw.setAt("dummy_CLRW_authorization_token");
		clrw.setFr(OperationFailureReasons.NONE);
		clrw.setOr(true);
		clrw.setSt("dummy_CLRW_server_token");

		BCombinedLoginResultWrapper result = null;
		try {
			CLRW res = new CLRW(clrw);

			String sipUri = context.getString(R.string.sip_user_name) + "@" + context.getString(R.string.sip_proxy_domain);
			res.setSipUrl(sipUri);
			// Each visibility resource must name a FieldVisibilityStatus constant exactly; an
			// unknown name makes valueOf throw IllegalArgumentException, which the catch below
			// turns into a null result.
			res.setSipUsernameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.usernameVisibility)));
			res.setSipDomainNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.domainNameVisibility)));

			String userId = context.getString(R.string.sip_user_id);
			res.setSipAuthorizationName(userId);
			res.setSipAuthorizationNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationNameVisibility)));

			String password = context.getString(R.string.sip_password);
			res.setSipAuthorizationPassword(password);
			res.setSipAuthorizationPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationPasswordVisibility)));

			String sipProxyIp = context.getString(R.string.sip_proxy_ip);
			res.setSipSoftSwitchAddress(sipProxyIp);
			res.setSipSoftSwitchAddressVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchAddressVisibility)));

			// A non-numeric port makes Integer.valueOf throw NumberFormatException, a subclass of
			// IllegalArgumentException, so it takes the same null path.
			int sipProxyPort = Integer.valueOf(context.getString(R.string.sip_proxy_port));
			res.setSipSoftSwitchPort(sipProxyPort);
			res.setSipSoftSwitchPortVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchPortVisibility)));

			// Upper-casing lets the resource text differ in case from the TransportType constant
			// names, which valueOf matches exactly.
			String sipProxyTransportStr = context.getString(R.string.sip_proxy_transport).toUpperCase();
			TransportType sipProxyTransportType = TransportType.valueOf(sipProxyTransportStr);
			res.setSipSoftSwitchTransport(sipProxyTransportType);
			res.setSipSoftSwitchTransportVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchTransportVisibility)));
			
			String sipDisplayName = context.getString(R.string.sip_display_Name);
			res.setSipDisplayName(sipDisplayName);

			// The result is what getClrw returns from the CLRW built around clrw above.
			result = res.getClrw();

		} catch (IllegalArgumentException e) {
			lastExceptionMessage = "Exception in combinedLogin: " + e.getMessage();
			return null;
		}
		return result;
	}

	@Override
	public KeepAliveResultWrapper keepAlive() {
		throw new UnsupportedOperationException("keepAlive is not supported");
	}

	@Override
	public SmsResultWrapper sendSms(String message, String to) {
		throw new UnsupportedOperationException("sendSms is not supported");
	}

	@Override
	public TriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
		throw new UnsupportedOperationException("triggerCallback is not supported");
	}

	/**
	 * Ignores all arguments and returns a new result wrapper with nothing set.
	 */
	@Override
	public ApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries,
		boolean triggerViralDistribution) {
		return new ApplicationUsersQueryResultWrapper();
	}

	@Override
	public BCmsError getLastErrorFromCMS() {
		// If no failure has been recorded, string concatenation appends "null" to the message.
		return new BCmsError("Error in stand alone version: " + lastExceptionMessage);
	}

	/**
	 * The argument is ignored, so getUniqueUserIdentifier keeps returning the fixed identifier.
	 */
	@Override
	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
	}
	
	@Override
	public String getUniqueUserIdentifier() {
		return DUMMY_UNIQUE_USER_IDENTIFIER;
	}
	
	@Override
	public int getKeepAliveSecondsInterval() {
		throw new UnsupportedOperationException("getKeepAliveSecondsInterval is not supported");
	}
	
	@Override
	public int getLoginMethod() {
		throw new UnsupportedOperationException("getLoginMethod is not supported");
	}
	
	/**
	 * Keeps nothing, including the context, so calling only this overload leaves combinedLogin
	 * without a context.
	 */
	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
	}
	
	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
	}
	
	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
	}
}
