/*
 * A singleton REST client that runs each account, device and messaging operation against a remote
 * service, working through request state it inherits from V7Base: headers, the body, the unique
 * user identifier, the authorization token and the client token. Most operations follow the same
 * sequence. They restore the UUID if it is missing, compute a client token, set the body and
 * endpoint, post, and wrap the last JSON reply. If the reply says AUTHORIZATION_REQUIRED, they
 * apply the returned token and send the request once more. After that they run checkFailureReason,
 * store the first reply's token, recompute the client token and clear lastErrorFromCMS. init must
 * run before any call, and every call after it reads and writes the same instance state; only
 * getInstance is synchronized.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BQueryApplicationUsersRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSendSmsRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Request helpers such as setEndPoint, getUrl, requestPost, repeatRequest and getLastJsonObject
 * come from V7Base, along with fields such as af, overrideLoginType, useBase64Headers and
 * uniqueUserIdentifier.
 */
public class CmsManagerV7 extends V7Base {

	/**
	 * Each method passes one of these three paths to setEndPoint just before it builds its URL
	 * with getUrl(). The integration path serves the uninstall, deactivate, reactivate, reset and
	 * domain-list calls, the token path serves only getToken, and the distribution path serves
	 * everything else.
	 */
	private static final String DISTRIBUTION_ENDPOINT = "rest/DistributionClientRESTServiceV7";
	private static final String INTEGRATION_ENDPOINT = "rest/IntegrationClientRESTServiceV2";
	private static final String TOKEN_ENDPOINT = "rest/DistributionClientTokenRESTServiceV7";

	private static final String TAG = "CmsApiRestv7";
	private static final String VERSION = "1.0.1";

	/**
	 * The field is typed as the interface rather than the class, so setInstance can put a
	 * different implementation behind getInstance.
	 */
	private static CmsRestIntegrationInterfaceV7 instance;

	/**
	 * The value is in milliseconds and is shared by every call except the language resource
	 * download, which uses its own fixed 10000. Because the field is static, a timeout passed to
	 * init outlives the instance and stays in force until another positive value replaces it.
	 */
	private static int shortTimeout = 15 * 1000;

	/**
	 * The field starts as a placeholder error with code "?" and no reason. A call that succeeds
	 * sets it to null, and one whose processing throws sets a new BCmsError. A null return caused
	 * by an unobtainable reply leaves the previous value as it was, except in getToken's retry
	 * path and in combinedLogin.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?",null);

	/**
	 * The constructor is private, so instances come only from getInstance, unless a caller
	 * supplies its own through setInstance.
	 */
	private CmsManagerV7() {
		Log.i(TAG, "CMS Version: " + VERSION);
	}

	/**
	 * The lock makes sure that two threads making the first call at the same moment still end up
	 * with a single instance.
	 */
	public  synchronized static CmsRestIntegrationInterfaceV7 getInstance() {
		if (instance == null) {
			instance = new CmsManagerV7();
		}
		return instance;
	}

	/**
	 * Each shorter init overload adds one default and delegates to the next one. The defaults are
	 * no certificate issuer filter, then false for the native trust manager, then a timeout of -1,
	 * which leaves shortTimeout unchanged.
	 */
	@Override
	public void init(String distributionServiceBaseUrl,
					 String tokenServiceBaseUrl,
					 Context context,
					 String branchName) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, null);
	}

	@Override
	public void init(String distributionServiceBaseUrl,
					 String tokenServiceBaseUrl,
					 Context context,
					 String branchName,
					 List<String> sslCertificateIssuerFilter) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, false);
	}

	@Override
	public void init(String distributionServiceBaseUrl,
					 String tokenServiceBaseUrl,
					 Context context,
					 String branchName,
					 List<String> sslCertificateIssuerFilter,
					 boolean useNativeTrustManager) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);
	}

	@Override
	public void init(String distributionServiceBaseUrl,
					 String tokenServiceBaseUrl,
					 Context context,
					 String branchName,
					 List<String> sslCertificateIssuerFilter,
					 boolean useNativeTrustManager,
					 int timeOutIntervalSec) {
		// The context and the distribution URL are checked before any state is touched, so a
		// rejected call leaves the instance exactly as it was.
		if (context == null) {
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		if (distributionServiceBaseUrl == null) {
			throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
		}

		// The connection settings are stored first and initParams runs last, so the request
		// parameters are built with the base URL, context and trust settings already in place.
		setBaseUrl(distributionServiceBaseUrl);
        setContext(context);
        setUseNativeTrustManager(useNativeTrustManager);
        setCertificateList(sslCertificateIssuerFilter);

        // Only a positive value replaces the timeout; for example, 20 becomes 20000 ms. Zero or a
        // negative value, including the -1 passed by the shorter overloads, keeps the current
        // value, which is 15000 by default.
        if (timeOutIntervalSec > 0) {
        	shortTimeout = timeOutIntervalSec * 1000;
        }
        Log.d(TAG, "connection timeout to: "+shortTimeout);
		initParams(branchName);
	}

	/**
	 * getToken fetches a fresh authorization token with a GET to the token endpoint and records
	 * the login type the server reports. It returns null if no reply can be obtained or if
	 * processing fails.
	 */
	@Override
	public BTokenResultWrapper getToken() {

		BTokenResultWrapper trw = null;

		Log.d(TAG, "--->>> Performing getToken() CMS API");

		// performs the service call

		try {
			setEndPoint(TOKEN_ENDPOINT);
			// Any exception from the request or from parsing is logged here. trw then stays null,
			// so the method returns null without updating lastErrorFromCMS.
			requestGet(shortTimeout, getUrl().field("getToken"));
			JSONObject json = getLastJsonObject();
			trw = new BTokenResultWrapper(json);
		} catch (Exception e) {
			Log.e(TAG, "Oops: ", e);
		}


		if (trw == null) {
			Log.e(TAG,"Could not perform getToken. Maybe there's no network connection?");
			return null;
		}

		OperationFailureReasons failureReason = trw.getFr();

		try {
			// The token is captured from the first reply before any retry. It is this value, not
			// the retry's, that setAuthorizationToken stores at the end.
			final String authorizationToken = trw.getAt();

			// af takes the server's value unless overrideLoginType holds something other than -1,
			// in which case the override wins. For example, an override of 2 sets af to 2 whatever
			// the reply says.
			af = trw.getAf();
			if (overrideLoginType != -1) {
				af = overrideLoginType;
			}
			Log.e(TAG, "this.af = "+af);

			// Unlike the other operations, this retry does not call handleParams first, so the
			// repeated GET goes out with the same state as the first one.
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				Log.w(TAG,"Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					trw = new BTokenResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
					trw = null;
				}
				if (trw == null) {
					Log.e(TAG,"Could not perform getToken (2). Maybe there's no network connection?");
					lastErrorFromCMS = new BCmsError("Could not perform getToken",failureReason);
					return null;
				}
				failureReason = trw.getFr();
			}
			printObject(trw);
			// If checkFailureReason throws, the token is not stored. The exception falls into the
			// catch blocks below, which record the error together with the last known failure
			// reason.
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			lastErrorFromCMS = null;
		} catch (UndeclaredThrowableException e) {
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			trw = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			trw = null;
		}
		return trw;
	}

	/**
	 * firstAuthenticate logs in with a username and password and returns the server's reply. The
	 * headers, the stored credentials and the call-info parameters are all set before the client
	 * token is computed, and setParamsBody runs after that computation.
	 */
	@Override
	public AuthenticateResultWrapper firstAuthenticate(String username,
													   String password,
													   String domainName) {

		AuthenticateResultWrapper arw = null;
		Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");

		OperationFailureReasons failureReason = null;
		try {
            // With useBase64Headers set, both values go through encodeHeaders. Otherwise they are
            // sent as the plain userName and password headers.
            if (useBase64Headers) {
                encodeHeaders(username, password);
            } else {
                addHeader("userName",username);
                addHeader("password", password);
            }

			setCradentials(username,password);
			syncCallInfoRequestParams();
			calculateClientTokenV2();

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				// domainName travels as a query value on the firstAuthenticateV2 call.
				requestPost(shortTimeout, getUrl().field("firstAuthenticateV2").value("domainName", domainName));
				JSONObject json = getLastJsonObject();
				arw = new AuthenticateResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			// A missing reply returns null here without a new BCmsError, so lastErrorFromCMS still
			// shows whatever the previous call left there.
			if (arw == null) {
				Log.e(TAG,"Could not perform firstAuthenticate. Maybe there's no network connection?");
				return null;
			}
			failureReason = arw.getFailureReason();

			final String authorizationToken  = arw.getAuthorizationToken();

			// handleParams applies the token from the reply, and then the request is sent exactly
			// once more. A second AUTHORIZATION_REQUIRED is not retried; it goes straight to
			// checkFailureReason.
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);

				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					arw = new AuthenticateResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arw == null) {
					Log.e(TAG,"Could not perform firstAuthenticate. Maybe there's no network connection?");
					return null;
				}
				failureReason = arw.getFailureReason();
			}
			printObject(arw);
			checkFailureReason(failureReason);
			// The token from the first reply is stored, and the client token is recomputed so that
			// later calls are built with it.
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in firstAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return arw;

	}

	/**
	 * secondAuthenticate logs in again without a password. It relies on the encryption key and the
	 * UUID that activateV2 saved to preferences, sending the key as the authKey header.
	 */
	@Override
	public AuthenticateResultWrapper secondAuthenticate(String username,
														String domainName) {

		AuthenticateResultWrapper arw = null;
		Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");

		String key = getKeyFromPreferences();

        if (useBase64Headers) {
            encodeUsername(username);
        } else {
            addHeader("userName",username);
        }
		// Only the username is set at this point; firstAuthenticate calls setCradentials with both
		// values instead.
		setUsername(username);

		String uuid = getUUIDFromPreferences();
		setUniqueUserIdentifier(uuid);

		OperationFailureReasons failureReason = null;
		syncCallInfoRequestParams();
		// Exceptions from this first client token calculation are discarded so that the request
		// still goes out. The recalculation after checkFailureReason runs inside the main try, and
		// an exception there does make the method return null.
		try {
			calculateClientTokenV2();
		} catch (Exception e) {}
		try {
			// The key read from preferences is sent as-is, and it is null if activateV2 never
			// stored one.
			addHeader("authKey",key);

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("secondAuthenticateV2").value("domainName", domainName));
				JSONObject json = getLastJsonObject();
				arw = new AuthenticateResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (arw == null) {
				Log.e(TAG,"Could not perform secondAuthenticate. Maybe there's no network connection?");
				return null;
			}
			failureReason = arw.getFailureReason();
			final String authorizationToken = arw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					arw = new AuthenticateResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arw == null) {
					Log.e(TAG,"Could not perform secondAuthenticate. Maybe there's no network connection?");
					return null;
				}
				failureReason = arw.getFailureReason();
			}
			failureReason = arw.getFailureReason();
			printObject(arw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in secondAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return arw;
	}

	/**
	 * activateV2 registers the user with a username, password, domain and customer ID. On success
	 * it saves the returned encryption key and unique user identifier to preferences, where
	 * secondAuthenticate and keepAlive later read them.
	 */
	@Override
	public ActivateResultWrapperV2 activateV2(String username,
											  String password,
											  String domainName,
											  String customerId) {

		ActivateResultWrapperV2 arwV2 = null;
		Log.d(TAG, "--->>> Performing activateV2() CMS API");
		OperationFailureReasons failureReason = null;

		try {
			// Here the client token is computed before the credential headers are set, which is
			// the reverse of the order in firstAuthenticate.
			calculateClientTokenV2();
            if (useBase64Headers) {
                encodeHeaders(username, password);
			} else {
                addHeader("userName",username);
                addHeader("password", password);
			}
			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				// Both domainName and customerId are sent as query values on the activateV2 call.
				requestPost(shortTimeout, getUrl().field("activateV2").value("domainName", domainName).value("customerId", customerId));
				JSONObject json = getLastJsonObject();
				arwV2 = new ActivateResultWrapperV2(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (arwV2 == null) {
				Log.e(TAG,"Could not perform secondAuthenticate. Maybe there's no network connection?");
				return null;
			}
			failureReason = arwV2.getFailureReason();
			final String authorizationToken = arwV2.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					arwV2 = new ActivateResultWrapperV2(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arwV2 == null) {
					Log.e(TAG,"Could not perform activateV2. Maybe there's no network connection?");
					return null;
				}
				failureReason = arwV2.getFailureReason();
			}
			printObject(arwV2);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			// The key and the UUID are persisted only after checkFailureReason has passed, so a
			// failed activation leaves the stored values unchanged.
			setKeyToPreferences(arwV2.getEncryptionKey());
			setUUIDToPreferences(arwV2.getUniqueUserIdentifier());
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in activateV2", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return arwV2;
	}

	/**
	 * uninstallServiceForDevice asks the integration endpoint to uninstall the service for this
	 * device, with no further arguments.
	 */
	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {

		UninstallServiceResultWrapper usr = null;
		Log.d(TAG, "--->>> Performing uninstallServiceForDevice() CMS API");

		OperationFailureReasons failureReason = null;

		try {

			// A null, empty or "unknown" identifier is replaced by the UUID saved in preferences,
			// since the client token computed next is built from the current request state. Many
			// methods below repeat the same check.
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();

			try {
				setParamsBody();
				setEndPoint(INTEGRATION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("uninstallServiceForDevice"));
				JSONObject json = getLastJsonObject();
				usr = new UninstallServiceResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (usr == null) {
				Log.e(TAG,"Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
				return null;
			}
			failureReason = usr.getFailureReason();
			final String authorizationToken = usr.getAuthorizationToken();

			// The retry is the same as in the login calls: handleParams applies the reply's token,
			// then a single repeatRequest.
			if  (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				//Try again
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					usr = new UninstallServiceResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (usr == null) {
					Log.e(TAG,"Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
					return null;
				}
				failureReason = usr.getFailureReason();
			}

			printObject(usr);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in uninstallServiceForDevice", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return usr;
	}

	/**
	 * deactivateService sends the customer ID as a query value to the integration endpoint. Apart
	 * from the URL and the wrapper type, the flow is the same as in uninstallServiceForDevice.
	 */
	@Override
	public DeactivateServiceResultWrapper deactivateService(String customerId) {

		DeactivateServiceResultWrapper dsr = null;
		Log.d(TAG, "--->>> Performing deactivateService() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();


			try {
				setParamsBody();
				setEndPoint(INTEGRATION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("deactivateService").value("customerId", customerId));
				JSONObject json = getLastJsonObject();
				dsr = new DeactivateServiceResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (dsr == null) {
				Log.e(TAG,"Could not perform deactivateService. Maybe there's no network connection?");
				return null;
			}
			failureReason = dsr.getFailureReason();
			final String authorizationToken = dsr.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				//Try again
				handleParams(authorizationToken);

				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					dsr = new DeactivateServiceResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (dsr == null) {
					Log.e(TAG,"Could not perform deactivateService. Maybe there's no network connection?");
					return null;
				}
				failureReason = dsr.getFailureReason();
			}
			printObject(dsr);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in deactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return dsr;
	}

	/**
	 * reactivateService follows the same sequence as deactivateService against its own integration
	 * operation.
	 */
	@Override
	public ReactivateServiceResultWrapper reactivateService(String customerId) {

		ReactivateServiceResultWrapper rsw = null;
		Log.d(TAG, "--->>> Performing reactivateService() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			try {
				setParamsBody();
				setEndPoint(INTEGRATION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("reactivateService").value("customerId", customerId));
				JSONObject json = getLastJsonObject();
				rsw = new ReactivateServiceResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (rsw == null) {
				Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
				return null;
			}
			failureReason = rsw.getFailureReason();
			final String authorizationToken = rsw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					rsw = new ReactivateServiceResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (rsw == null) {
					Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
					return null;
				}
				failureReason = rsw.getFailureReason();
			}
			printObject(rsw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in reactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return rsw;
	}

	/**
	 * resetService calls the resetService operation on the integration endpoint with the customer
	 * ID. Its retry and error handling are the same as in reactivateService.
	 */
	@Override
	public ReactivateServiceResultWrapper resetService(String customerId) {

		ReactivateServiceResultWrapper rsw = null;
		Log.d(TAG, "--->>> Performing resetService() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			try {
				setParamsBody();
				setEndPoint(INTEGRATION_ENDPOINT);
				// The answer is wrapped in the same way as reactivateService's.
				requestPost(shortTimeout, getUrl().field("resetService").value("customerId", customerId));
				JSONObject json = getLastJsonObject();
				rsw = new ReactivateServiceResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (rsw == null) {
				Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
				return null;
			}
			failureReason = rsw.getFailureReason();
			final String authorizationToken = rsw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					rsw = new ReactivateServiceResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (rsw == null) {
					Log.e(TAG,"Could not perform resetService. Maybe there's no network connection?");
					return null;
				}
				failureReason = rsw.getFailureReason();
			}
			printObject(rsw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in resetService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return rsw;
	}

	/**
	 * getAvailableDomains requests the list of domains from the integration endpoint. It uses
	 * calculateClientToken instead of calculateClientTokenV2 and never calls
	 * setAuthorizationToken; the reply's token is only passed to calculateClientToken.
	 */
	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {

		AvailableDomainsResultWrapperV2 adrw = null;
		Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			calculateClientToken();
			printMobileDeviceRequestParams();
			// This block catches Throwable rather than Exception, so errors thrown by the request
			// or by parsing also just leave adrw null.
			try {
				setParamsBody();
				setEndPoint(INTEGRATION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("getAvailableDomainsV2"));
				JSONObject json = getLastJsonObject();
				adrw = new AvailableDomainsResultWrapperV2(json);
			} catch (Throwable e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (adrw == null) {
				Log.e(TAG,"Could not perform getAvailableDomains. Maybe there's no network connection?");
				return null;
			}
			failureReason = adrw.getFailureReason();
			final String authorizationToken = adrw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// Unlike the handleParams retries, this one calls setParamsBody again before
				// repeatRequest, so the resent body is rebuilt after the client token has been
				// recalculated with the reply's token.
				calculateClientToken(authorizationToken);
				try {
					setParamsBody();
					repeatRequest();
					JSONObject json = getLastJsonObject();
					adrw = new AvailableDomainsResultWrapperV2(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if (adrw == null) {

					Log.e(TAG,"Could not perform getAvailableDomains. Maybe there's no network connection?");
					return null;
				}
				failureReason = adrw.getFailureReason();
			}
			printObject(adrw);
			// The reply's token is applied before checkFailureReason, so it takes effect even when
			// the check then throws and the method returns null.
			calculateClientToken(authorizationToken);
			checkFailureReason(failureReason);
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in getAvailableDomains", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return adrw;
	}

	/**
	 * getClientLanguageResource downloads a language resource with a GET to
	 * ClientLanguageResourceServlet on the base URL, not on one of the endpoint paths. It uses a
	 * fixed 10000 ms timeout. It never touches lastErrorFromCMS, and any Throwable makes it return
	 * null.
	 */
	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(
			String baseUrl,
			String domain,
			String languageCode,
			String platform,
			String version,
			String filePath) {

		ClientLanguageResourceResultWrapper retval = null;

		String actualDomain = domain;
		String actualLanguageCode = languageCode;

		try {
			// A null domain falls back to the domain stored in the base state, getDomain().
			if (actualDomain == null) {
				actualDomain = getDomain();
			}

			// "iw" is the older ISO code for Hebrew that Java's Locale still reports, so it is
			// rewritten to "he" before being sent. Other codes, and null, are passed through
			// unchanged.
			if (actualLanguageCode != null && actualLanguageCode.equalsIgnoreCase("iw")) {
				actualLanguageCode = "he";
			}

			setFilePath(filePath);
			// The response headers have to be registered before the request is sent so that their
			// values can be read afterwards with getResponseHeaderValue.
			addResponseHeader("X-language-version");
			addResponseHeader("X-language-code");
			requestGet(
					10000,
					getBaseUrl()
					.field("ClientLanguageResourceServlet")
					.value("domain",actualDomain)
					.value("languageCode",actualLanguageCode)
					.value("platform",platform)
					.value("version",version));
			retval = new ClientLanguageResourceResultWrapper();
			retval.setLanguageVerion(getResponseHeaderValue("X-language-version"));
			retval.setLanguageCode(getResponseHeaderValue("X-language-code"));
			// Clearing the registered headers keeps later requests from collecting them again.
			clearResponseHeaders();
			// The result is decided by the HTTP response code, not by a JSON body. Only the NONE
			// and NOT_MODIFIED reasons set the operation result to true, and every other reason
			// leaves it false while still being recorded.
			LanguageResourceFailureReason fr = LanguageResourceFailureReason.findValue(getResponseCode());
			if (fr == LanguageResourceFailureReason.NONE || fr == LanguageResourceFailureReason.NOT_MODIFIED) {
				retval.setOperationResult(true);
			}
			retval.setFailureReason(fr);
		} catch (Throwable e) {
			Log.e(TAG, "ERROR", e);
			retval = null;
		}
		return retval;
	}

	/**
	 * This overload passes a new BUiInfo rather than null, so it always takes the
	 * combinedLoginWithUiInfo path.
	 */
	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		return combinedLogin(new BUiInfo());
	}

	/**
	 * combinedLogin logs in with the stored device parameters. When uiInfo is not null, it also
	 * asks for UI content, and the request body is then a wrapper holding both the parameters and
	 * the UI info.
	 */
	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV7 API"+((uiInfo == null) ? "" : " with uiInfo requests"));

		int AF_GSM 	= 0;

		String iuid = (af==AF_GSM) ? getParams().getUid() : getParams().getMdi().getImsi();

		BCombinedLoginResultWrapper clrw = null;
		OperationFailureReasons failureReason = null;
		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			if(uiInfo != null){
				try {

					// The language and the content-page list the caller put on uiInfo are
					// overwritten. The request always asks for English, with HELP and ABOUT pages
					// at version -1.
					uiInfo.setL("en");

					List<ContentPageDescription> cpdList = new ArrayList<ContentPageDescription>();
					ContentPageDescription help = new ContentPageDescription();
					help.setType(DistributionEnums.ContentPageType.HELP);
					help.setVersion(-1l);
					cpdList.add(help);
					ContentPageDescription about = new ContentPageDescription();
					about.setType(DistributionEnums.ContentPageType.ABOUT);
					about.setVersion(-1l);
					cpdList.add(about);
					uiInfo.setCp(cpdList);
				} catch (UndeclaredThrowableException e) {
					Log.e(TAG, "Error in combinedLogin (uiInfo)", e);
				}
			}

			printMobileDeviceRequestParams();

			setEndPoint(DISTRIBUTION_ENDPOINT);

			JSONObject json = null;
			// With null uiInfo, the plain parameters go to combinedLogin. Otherwise the
			// parameters, the UI info and the current token are wrapped and posted to
			// combinedLoginWithUiInfo.
			if (uiInfo == null) {
				setParamsBody();
				requestPost(shortTimeout, getUrl().field("combinedLogin"));
				json = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(json);
			} else {
				MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
				wrapper.setMdrp(getParams());
				wrapper.setUi(uiInfo);
				wrapper.setAt(getParams().getAt());
				Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");

				Log.d(TAG,"MobileDeviceRequestParamsWithUiInfo JSON"+wrapper.toJsonString());
				Log.d(TAG,"MobileDeviceRequestParamsWithUiInfo"+wrapper.toString());
				setBody(wrapper);
				requestPost(shortTimeout, getUrl().field("combinedLoginWithUiInfo"));
				json = getLastJsonObject();
				clrw = new BCombinedLoginResultWrapper(json);
			}

			// Unlike the other operations, this null path records a BCmsError before returning
			// null.
			if (clrw == null) {
				Log.e(TAG,"CMS error in combinedLogin");
				lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
				return null;
			}

			Log.d(TAG, "Got the clrw. Proceeding (1)");
			final String authorizationToken  = clrw.getAt();
			failureReason = clrw.getFr();

			// This retry sets the token and recomputes the client token directly instead of
			// calling handleParams. The UI path then builds a new wrapper from getParams(), so the
			// resent body carries the updated token. It posts a fresh request rather than calling
			// repeatRequest.
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				setAuthorizationToken(authorizationToken);
				calculateClientTokenV2();
				if (uiInfo == null) {
					setParamsBody();
					repeatRequest();
					json = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(json);
				} else {
					printMobileDeviceRequestParams();
					MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
					wrapper.setMdrp(getParams());
					wrapper.setUi(uiInfo);
					wrapper.setAt(getParams().getAt());
					Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
					setBody(wrapper);
					requestPost(shortTimeout, getUrl().field("combinedLoginWithUiInfo"));
					json = getLastJsonObject();
					clrw = new BCombinedLoginResultWrapper(json);
				}
			}
			Log.d(TAG, "Got the clrw. Proceeding (2)");
			// The failure reason is read again so that it reflects the retry reply, if there was
			// one, on either path.
			failureReason = clrw.getFr();
			printObject(clrw);
			checkFailureReason(failureReason);
			// As in the other methods, it is the token from the first reply that is stored.
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;

		} catch (UndeclaredThrowableException e) {
			Log.e(TAG, e.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Error in combinedLogin", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return clrw;
	}

	/**
	 * keepAlive sends a keep-alive to the distribution endpoint. It never calls
	 * checkFailureReason, so a reply with a failure reason is still returned, and lastErrorFromCMS
	 * is cleared; callers need to inspect rw.getFr() themselves.
	 */
	@Override
	public BKeepAliveResultWrapper keepAlive() {

		Log.d(TAG, "--->>> Performing keepAlive() CMS API");
		BKeepAliveResultWrapper rw = null;

		String ka;
		String key = getKeyFromPreferences();

		// When activateV2 has stored a key, the call switches to keepAliveV2 and sends the key in
		// the passwordDecryptKey header. Without a key, it uses plain keepAlive and adds no
		// header.
		if (key == null)
			ka = "keepAlive";
		else {
			ka = "keepAliveV2";
			addHeader("passwordDecryptKey", key);
		}

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			setParamsBody();
			setEndPoint(DISTRIBUTION_ENDPOINT);
			// There is no inner catch here, so a failed request or parse goes straight to the
			// outer catch and is recorded in lastErrorFromCMS.
			requestPost(shortTimeout, getUrl().field(ka));

			JSONObject json = getLastJsonObject();
			rw = new BKeepAliveResultWrapper(json);
			failureReason = rw.getFr();
			final String authorizationToken = rw.getAt();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);
				repeatRequest();
				json = getLastJsonObject();
				rw = new BKeepAliveResultWrapper(json);
				failureReason = rw.getFr();
			}
			printObject(rw);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return rw;
	}

	@Override
	public String getUniqueUserIdentifier() {
		return uniqueUserIdentifier;
	}

	@Override
	public int getKeepAliveSecondsInterval() {
		// The interval is always -1, whatever the server has sent.
		return -1;
	}

	@Override
	public int getLoginMethod() {
		return loginMethod;
	}

	@Override
	public BCmsError getLastErrorFromCMS() {
		return lastErrorFromCMS;
	}

	/**
	 * setInstance replaces the singleton, for example with another implementation of the
	 * interface; later getInstance calls return it.
	 */
	public static void setInstance(CmsRestIntegrationInterfaceV7 managerInterface) {
		instance = managerInterface;
	}

	/**
	 * saveInputStream copies the stream to filePath in 1024-byte chunks and closes both streams at
	 * the end.
	 */
	private void saveInputStream(InputStream inputStream, String filePath){
		try {
			File dbFile = new File(filePath);
			// If the path does not exist, mkdirs creates it as a directory together with all its
			// parents, and delete then removes only the last one. This leaves the parent
			// directories in place for the file to be created.
			if(!dbFile.exists()){
				dbFile.mkdirs();
				dbFile.delete();
			}
			OutputStream out=new FileOutputStream(new File(filePath));
			byte buf[]=new byte[1024];
			int len;
			while((len=inputStream.read(buf))!=-1){
				out.write(buf, 0, len);
			}
			inputStream.close();

			out.flush();
			out.close();
			Log.d(TAG, "file saved successfully");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * triggerCallback makes no request and always returns null.
	 */
	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
		return null;
	}

	/**
	 * queryApplicationUsers sends address-book entries for a country to the distribution endpoint.
	 * The body wraps the current parameters together with the query, and the client token is
	 * computed with calculateClientTokenOld from the current token. Like keepAlive, it skips
	 * checkFailureReason, so a reply carrying a failure reason is returned as it is.
	 */
	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries,
			boolean triggerViralDistribution) {

		BApplicationUsersQueryResultWrapper rw = null;
		Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			// The client token must be computed before getParams() is read for the request body,
			// so that the body carries the token that was just calculated.
			calculateClientTokenOld(getParams().getAt());
			BApplicationUsersQueryRequest applicationUsersQueryRequest = new BApplicationUsersQueryRequest(country, entries);
			BQueryApplicationUsersRequestParams requestParams = new BQueryApplicationUsersRequestParams(getParams(), applicationUsersQueryRequest, triggerViralDistribution);
			printObject(requestParams);

			setBody(requestParams);
			setEndPoint(DISTRIBUTION_ENDPOINT);
			requestPost(shortTimeout, getUrl().field("queryApplicationUsers"));
			JSONObject json = getLastJsonObject();
			rw = new BApplicationUsersQueryResultWrapper(json);

			failureReason = rw.getFailureReason();
			final String authorizationToken = rw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				// The body is rebuilt as retryRequestParams because requestParams captured getParams() before the new token
				// was set. Re-sending requestParams would repeat the stale authorization data.
				setAuthorizationToken(authorizationToken);
				calculateClientTokenOld(getParams().getAt());
				BQueryApplicationUsersRequestParams retryRequestParams = new BQueryApplicationUsersRequestParams(getParams(), applicationUsersQueryRequest, triggerViralDistribution);
				setBody(retryRequestParams);
				repeatRequest();
				json = getLastJsonObject();
				rw = new BApplicationUsersQueryResultWrapper(json);
				failureReason = rw.getFailureReason();
			}
			printObject(rw);
			// After a successful call, the client token is recomputed with calculateClientTokenV2,
			// the scheme the other operations use, even though this call started with
			// calculateClientTokenOld.
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}
		return rw;
	}

	/**
	 * sendSms sends a message through the distribution endpoint. The BSendSmsRequest body holds
	 * the current parameters, the text and the recipient, and the client token for it is computed
	 * with calculateClientTokenV3.
	 */
	@Override
	public BSmsResultWrapper sendSms(String message, String to) {
		BSmsResultWrapper rsw = null;
		Log.d(TAG, "--->>> Performing sendSms() CMS API");

		OperationFailureReasons failureReason = null;

		try {

			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV3(getParams().getAt());
			BSendSmsRequest sendRequest = new BSendSmsRequest();
			sendRequest.setRequestParameters(getParams());
			sendRequest.setMessage(message);
			sendRequest.setTo(to);

			try {
				setBody(sendRequest);
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("sendSms"));
				JSONObject json = getLastJsonObject();
				rsw = new BSmsResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (rsw == null) {
				Log.e(TAG,"Could not perform reactivateService. Maybe there's no network connection?");
				return null;
			}
			failureReason = rsw.getFr();
			final String authorizationToken = rsw.getAt();

			// The same request object is reused for the retry. It is refreshed with getParams()
			// after the new token and the new V3 client token are applied, so the resent body
			// carries both of them.
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				setAuthorizationToken(authorizationToken);
				calculateClientTokenV3(getParams().getAt());
				sendRequest.setRequestParameters(getParams());
				try {
					setBody(sendRequest);
					repeatRequest();
					JSONObject json = getLastJsonObject();
					rsw = new BSmsResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (rsw == null) {
					Log.e(TAG,"Could not perform resetService. Maybe there's no network connection?");
					return null;
				}
				failureReason = rsw.getFr();
			}
			printObject(rsw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in sendSms", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return rsw;
	}

	/**
	 * signup makes no request and always returns null.
	 */
	@Override
	public BaseSRW signup(String uniqueUserIdentifier) {
		return null;
	}

	/**
	 * logout sends the current parameters to the distribution logout operation, using the same
	 * UUID, token, retry and failure sequence as the other operations.
	 */
	@Override
	public LogoutResultWrapper logout() {
		LogoutResultWrapper lrw = null;
		Log.d(TAG, "--->>> Performing logout() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();

			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("logout"));
				JSONObject json = getLastJsonObject();
				lrw = new LogoutResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			failureReason = lrw.getFailureReason();
			final String authorizationToken = lrw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);

				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					lrw = new LogoutResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				failureReason = lrw.getFailureReason();
			}
			printObject(lrw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in logout", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}

		return lrw;
	}

	/**
	 * updatePushToken registers a push token for an app name. Both values travel as query values,
	 * and the body is the current parameters.
	 */
	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken,
			String appName) {

		UpdatePushTokenResultWrapper uptr = null;
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("updatePushToken").value("pushToken", pushToken).value("appName", appName));
				JSONObject json = getLastJsonObject();
				uptr = new UpdatePushTokenResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			failureReason = uptr.getFailureReason();
			final String authorizationToken = uptr.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					uptr = new UpdatePushTokenResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				failureReason = uptr.getFailureReason();
			}
			printObject(uptr);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in updatePushToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}
		return uptr;
	}

	/**
	 * addUserToStaticRegistrar adds a user name to the static registrar for a domain. The name
	 * goes in a header, Base64-encoded or plain depending on useBase64Headers, and the domain goes
	 * as a query value.
	 */
	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName,
																 String domainName) {
		StaticRegistrarResultWrapper srrw = null;
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
            if (useBase64Headers) {
                encodeUsername(userName);
            } else {
                addHeader("userName",userName);
            }
			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("addUserToStaticRegistrar").value("domainName", domainName));
				JSONObject json = getLastJsonObject();
				srrw = new StaticRegistrarResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			failureReason = srrw.getFailureReason();
			final String authorizationToken = srrw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					srrw = new StaticRegistrarResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				failureReason = srrw.getFailureReason();
			}
			printObject(srrw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}
		return srrw;
	}

	/**
	 * deleteUserFromStaticRegistrar is the removal counterpart of addUserToStaticRegistrar. It
	 * sends the same header and query value to deleteUserFromStaticRegistrar.
	 */
	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName,
																	  String domainName) {
		StaticRegistrarResultWrapper srrw = null;
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");

		OperationFailureReasons failureReason = null;

		try {
			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
            if (useBase64Headers) {
                encodeUsername(userName);
            } else {
                addHeader("userName",userName);
            }
			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				requestPost(shortTimeout, getUrl().field("deleteUserFromStaticRegistrar").value("domainName", domainName));
				JSONObject json = getLastJsonObject();
				srrw = new StaticRegistrarResultWrapper(json);
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}

			failureReason = srrw.getFailureReason();
			final String authorizationToken = srrw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				handleParams(authorizationToken);
				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					srrw = new StaticRegistrarResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				failureReason = srrw.getFailureReason();
			}
			printObject(srrw);
			checkFailureReason(failureReason);
			setAuthorizationToken(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}
		return srrw;
	}

	/**
	 * getCallInfo fetches call details for a push token. Unlike the other operations, it first
	 * swaps in the context it receives, and after success it neither stores the reply's token nor
	 * recomputes the client token.
	 */
	@Override
	public CallInfoResultWrapper getCallInfo(Context context,
											 String pushToken,
											 String userName) {

		CallInfoResultWrapper adrw = null;
		Log.d(TAG, "--->>> Performing getCallInfo() CMS API");

		OperationFailureReasons failureReason = null;
		setContext(context);

		try {

			if (getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			// The call-info parameters are synchronized before the client token is computed, the
			// same order firstAuthenticate and secondAuthenticate use.
			syncCallInfoRequestParams();
			calculateClientTokenV2();
			printMobileDeviceRequestParams();

            if (useBase64Headers) {
                encodeUsername(userName);
            } else {
                addHeader("userName",userName);
            }
			try {
				setParamsBody();
				setEndPoint(DISTRIBUTION_ENDPOINT);
				// The push token is sent as the "token" query value, and the user name goes in the
				// header set just above.
				requestPost(shortTimeout, getUrl().field("getCallInfo").value("token", pushToken));

				JSONObject json = getLastJsonObject();
				adrw = new CallInfoResultWrapper(json);
			} catch (Throwable e) {
				Log.e(TAG, "Oops: ", e);
			}

			if (adrw == null) {
				Log.e(TAG,"Could not perform getCallInfo. Maybe there's no network connection?");
				return null;
			}
			failureReason = adrw.getFailureReason();
			final String authorizationToken = adrw.getAuthorizationToken();

			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				handleParams(authorizationToken);

				try {
					repeatRequest();
					JSONObject json = getLastJsonObject();
					adrw = new CallInfoResultWrapper(json);
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}

				if (adrw == null) {
					Log.e(TAG,"Could not perform getCallInfo. Maybe there's no network connection?");
					return null;
				}
				failureReason = adrw.getFailureReason();
			}
			printObject(adrw);
			checkFailureReason(failureReason);
			lastErrorFromCMS = null;

		} catch (Exception e) {
			Log.e(TAG, "Error in getCallInfo", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(),failureReason);
			return null;
		}
		return adrw;
	}

}
