package com.ixlator.android.cmmsclient.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain without checking it, for the connections
 * whose callers install it on their own SSLContext.
 */
public class AcceptAllTrustManager implements X509TrustManager {

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Empty, not null: the interface requires a non-null array, so no issuer list is offered.
		return new X509Certificate[0];
	}
}
