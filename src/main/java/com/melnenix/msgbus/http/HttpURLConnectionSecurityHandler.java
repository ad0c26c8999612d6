/*
 * Hands out connections for a URL and relaxes the TLS checks of https connections when the
 * constructor's flag is set. Only this setup happens here, and the caller still configures and
 * connects. Plain http connections, and any connection when the flag is off, come back just as
 * openConnection made them.
 */
package com.melnenix.msgbus.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens HTTP connections.  When untrusted SSL connections are allowed, an https connection accepts any server
 * certificate and host name; otherwise the JVM's default trust holds.
 */
public class HttpURLConnectionSecurityHandler {

    private final boolean allowUntrustedSslConnections;

    public HttpURLConnectionSecurityHandler(boolean allowUntrustedSslConnections) {
        this.allowUntrustedSslConnections = allowUntrustedSslConnections;
    }

    public HttpURLConnection getConnection(URL url) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Only HttpsURLConnection has a socket factory and a host name verifier, so plain http
        // connections skip this block.
        if (allowUntrustedSslConnections && conn instanceof HttpsURLConnection) {

            HttpsURLConnection https = (HttpsURLConnection) conn;
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source make init use the defaults. The
                // single trust manager replaces the JVM's trust store for this connection only.
                context.init(null, new TrustManager[]{new TrustAllManager()}, null);
                https.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not set up an untrusted SSL connection", e);
            }
            https.setHostnameVerifier((host, session) -> true);
        }
        return conn;
    }

    /**
     * Its check methods return without throwing, which X509TrustManager takes as acceptance. The
     * empty issuer array names no certificate authorities.
     */
    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
