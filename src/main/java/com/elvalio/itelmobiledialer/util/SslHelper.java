package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the operator's HTTPS services: the platform's trusted certificates and host check.
 */
public final class SslHelper {

    /** A TLS context over the platform's trusted certificates, or null (the default stays). */
    public static SSLContext createSslContext(Context context) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            ToastUtil.reportException(e);
            return null;
        }
    }

    public static SSLContext getSslContext(Context context) {
        return createSslContext(context);
    }

    public HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
