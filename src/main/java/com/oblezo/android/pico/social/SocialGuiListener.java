package com.oblezo.android.pico.social;

/**
 * Told the result of connecting to and disconnecting from the social network.
 */
public interface SocialGuiListener {
	/**
	 * Both calls carry an outcome flag and an error code.
	 */
	void onConnectToSocial(boolean res, int errorCode);

	void onDisconnectToSocial(boolean res, int errorCode);
}
