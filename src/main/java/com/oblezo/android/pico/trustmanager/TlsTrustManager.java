/*
 * Decides whether a server's certificate chain is accepted: unless debugMode is set it checks the
 * first certificate's validity dates, then passes the chain to
 * CustomTrustManager.defaultTrustManager(), and, when an issuer filter list was given, also
 * requires some certificate's issuer to start with one of the filters.
 */
package com.oblezo.android.pico.trustmanager;

import com.rest.android.cmsclient.data.CustomTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class TlsTrustManager implements X509TrustManager {
	private static final String TAG = "TlsTrustManager";
	
    /**
     * Static, so it affects every instance; when true, the validity-date check on the first
     * certificate is skipped.
     */
    public static boolean debugMode = false;
    /**
     * Stays null with the no-argument constructor, which makes checkServerTrusted skip issuer
     * filtering.
     */
    private List<String> tlsCertificateIssuerFilter = null;
    
    public TlsTrustManager() {
    }

    public TlsTrustManager(List<String> tlsCertificateIssuerFilter) {
        this.tlsCertificateIssuerFilter = tlsCertificateIssuerFilter;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String authType)
            throws CertificateException {
        
        if (!debugMode) {
            try {
                xcs[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }
        
        CustomTrustManager.defaultTrustManager().checkServerTrusted(xcs, authType);
        
        if (tlsCertificateIssuerFilter == null || tlsCertificateIssuerFilter.isEmpty()) return;
        
        if ((xcs == null || xcs.length == 0) || (authType == null || authType.length() == 0)) {
            throw new CertificateException("null or zero-length parameter");
        }
        
        // Accept the chain as soon as any certificate's issuer starts with one of the filters
        for (X509Certificate cert : xcs) {
        	String certIssuer = cert.getIssuerX500Principal().getName();
        	// Every "cn=" is removed, not just a leading one; for example, "CN=Example Root,O=X"
        	// becomes "example root,o=x", which matches the filter "Example".
        	certIssuer = certIssuer.toLowerCase().replace("cn=", "");
        	
			for (String filter: tlsCertificateIssuerFilter) {
				if (certIssuer.toLowerCase().startsWith(filter.toLowerCase())) {
					return;
				}
			}
        }
        
        // Reached only when a non-empty filter list matched no issuer in the chain.
        throw new CertificateException("tls certificate didn't pass authorization");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
