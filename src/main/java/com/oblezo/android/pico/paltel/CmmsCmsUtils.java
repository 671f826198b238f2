/*
 * Sends an SMS either through the CMMS API or through the device, then records success or failure
 * in the SMS table. The CMMS path takes its sender number from a CMS attribute, falling back to
 * the SIP user name.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class CmmsCmsUtils {

	private static final String TAG = "CmmsCmsWrapper";


	/**
	 * Returns true only if the chosen route reports success. Failures are logged and not thrown.
	 */
	public static boolean sendSms(String to, String message, long id) {
		boolean res = false;
		try {
			if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
				try {
					String from = getFrom();
					res = CmmsApi.sendSms(from, to, message);
				} catch (JsonManagerException e) {
					Log.e(TAG, "Could not send the SMS!", e);
				}
			} else {
				res = PicoUtils.doSendSms(to, message);
			}
			final SmsTable.SmsStatus smsStatus;
			if (res) {
				smsStatus = SmsTable.SmsStatus.success;
			} else {
				smsStatus = SmsTable.SmsStatus.fail;
			}
			// The status is recorded after either route, keyed by recipient and message id.
			SmsTable.getInstance().setSmsStatus(to, smsStatus, id);
		} catch (Throwable th) {
			Log.e(TAG, "Could not send the SMS!", th);
		}
		return res;
	}

	/**
	 * Returns an empty string when there is neither a phone number attribute nor SIP parameters.
	 */
	private static String getFrom() {

		String username = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER);

		if (username == null || username.equals("")) {
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null) {
				username = sipParams.getSipUserName();
			} else {
				username = "";
			}
		}
		return username;

	}
}
