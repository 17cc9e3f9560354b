/*
 * Prepares an HTTPS connection with a freshly initialised TLS socket factory and a hostname
 * verifier that logs each check. DownloadFileTask and MultipartConnection both pass their raw
 * connection through it before setting timeouts and connecting.
 */
package com.elvalio.revechatsdk.transfer;

import com.elvalio.revechatsdk.Utility.AppLogger;

import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public final class HttpUtils {
    private static String TAG = "HttpUtils";

    /**
     * The argument must really be an HttpsURLConnection; any other connection type makes the cast
     * throw ClassCastException.
     */
    public static HttpsURLConnection openHttpsConnection(URLConnection connection) throws
            CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException,
            KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for key managers, trust managers and random source makes the context use
        // the platform defaults for each.
        context.init(null, null, null);

        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        // Logs the host and then returns whatever the default verifier decides, so the host check
        // matches the default behaviour.
        httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        AppLogger.logDebug(TAG, "Approving certificate for " + hostname);
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                }
        );
        httpsConnection.setSSLSocketFactory(context.getSocketFactory());

        return httpsConnection;
    }
}
