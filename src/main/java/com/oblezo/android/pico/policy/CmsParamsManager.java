package com.oblezo.android.pico.policy;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Parameters of the client configuration (from the login result).
 */
public class CmsParamsManager {

	/**
	 * The name of the configured connection policy, or null when there is none.
	 */
	public static String getConnectionPolicy() {
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		// Any missing link in the login result gives null rather than an exception.
		if (clrw == null || clrw.getCc() == null || clrw.getCc().getCpl() == null)
			return null;
		return clrw.getCc().getCpl().name();
	}

	/**
	 * True when the user chooses the networks for calls.
	 */
	public static boolean isCplUserControlled() {
		// Comparing from the constant side makes a null policy give false.
		return DistributionEnums.ConnectionPolicy.USER_CONTROLLED.name().equals(getConnectionPolicy());
	}
}
