package com.rest.android.cmsclient.data;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory that checks server certificates with CustomTrustManager and its list of
 * accepted issuers.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * getInstance throws NoSuchAlgorithmException from this field initializer, so every
     * constructor has to declare it.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore, List<String> sslCertificateIssuerFilter)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Null key managers send no client certificate, and a null SecureRandom takes the default
        // source; only CustomTrustManager judges the server's chain.
        sslContext.init(null, new TrustManager[]{new CustomTrustManager(sslCertificateIssuerFilter)}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layered socket over an existing connection; with autoClose the underlying socket closes
        // together with the TLS socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Both overrides go through sslContext, so every handshake is checked by
        // CustomTrustManager.
        return sslContext.getSocketFactory().createSocket();
    }
}
