/*
 * Decides whether a server certificate chain is trusted, in three steps: the date validity of the
 * first certificate, the platform default trust manager, and, when an issuer filter list is set, a
 * check that some certificate's issuer name starts with a filter entry. debugMode skips only the
 * date check.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
	
    /**
     * Static, so changing it affects every instance in the process.
     */
    public static boolean debugMode = false;

	private List<String> sslCertificateIssuerFilter;

	public CustomTrustManager(List<String> sslCertificateIssuerFilter) {
		this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
		}

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates,
            String authType) throws CertificateException {
        if (!debugMode) {
            try {
                x509Certificates[0].checkValidity();
            } catch (Exception e){
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {

        if (!debugMode) {
            try {
                // Only the first certificate's dates are checked; an empty or null array fails
                // inside the try and becomes the same CertificateException.
                cert[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
		// The default trust check runs before the filter, so the filter can only narrow what the
		// platform already accepts.
		defaultTrustManager().checkServerTrusted(cert, authType);
		Log.d("BBB","checkServerTrusted");

		if ((sslCertificateIssuerFilter != null) && !(sslCertificateIssuerFilter.isEmpty())) {

			if (cert == null || cert.length == 0 || authType == null || authType.length() == 0) {
				throw new CertificateException("null or zero-length parameter");
			}
			
			// accept the chain if any issuer name starts with one of the configured filters
			boolean allow = false;
			for (X509Certificate c : cert) {
                String name = c.getIssuerX500Principal().getName();
				// Every "cn=" is removed, not only the leading one; the issuer "CN=Example
				// CA,O=Org" becomes "example ca,o=org", which matches the filter "Example".
				name = name.toLowerCase().replace("cn=", "");
				for (String issuerFilter : sslCertificateIssuerFilter) {

					if (name.toLowerCase().startsWith(issuerFilter.toLowerCase())) {
						allow = true;
						break;
					}
				}
				if (allow) {
					break;
				}
			}
			if (!allow) {
				throw new CertificateException("ssl certificate didn't pass authorization");
			}
		}
    }

    /**
     * Builds a new factory on every call; init with a null KeyStore selects the platform default
     * trust store, and the first X509TrustManager is returned.
     */
    public static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default trust manager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
