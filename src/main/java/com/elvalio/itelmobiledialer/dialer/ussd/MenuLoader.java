/*
 * Fetches the menu XML over HTTPS on a single background thread and turns it into an
 * OperationResult. fetchMenu queues load on the executor, and the result, or null on any failure,
 * is posted to the main looper for the listener. load offers credentials through a default
 * Authenticator limited to the operator's host, uses the app's SSL context when one is given, and
 * passes on only results that carry a menu.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.OperationResult;
import com.elvalio.itelmobiledialer.soap.ServiceCommandClient;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.SslHelper;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Loads this user's menu from the operator's MenuService off the UI thread and hands it, parsed,
 * to the listener on the UI thread.
 */
public final class MenuLoader {
    private static MenuLoader instance;
    /**
     * With a single worker thread, overlapping fetchMenu calls run one after another, never at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface MenuListener {
        void onMenuLoaded(OperationResult result);
    }

    /**
     * Synchronized so that two threads never create two loaders, each with its own executor.
     */
    public static synchronized MenuLoader getInstance() {
        if (instance == null) {
            instance = new MenuLoader();
        }
        return instance;
    }

    /** The listener gets null when no menu could be had (no network, no answer, or no menu for this user). */
    public static void fetchMenu(MenuListener listener) {
        MenuLoader loader = getInstance();
        loader.executor.execute(() -> {
            // AppContextHolder.context is read on the worker thread when the task runs, not when
            // fetchMenu is called.
            OperationResult result = loader.load(AppContextHolder.context);
            loader.handler.post(() -> listener.onMenuLoaded(result));
        });
    }

    private OperationResult load(Context context) {
        String user = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", "");
        try {
            // The menu service signs the app in with its operator account, as MenuSettingsLoader does.
            final String menuHost = new URL(ServiceCommandClient.operatorUrl(context)).getHost();
            // Authenticator.setDefault is process-wide, so this replaces any default Authenticator
            // set elsewhere in the app for all later connections.
            Authenticator.setDefault(new Authenticator() {
                protected final PasswordAuthentication getPasswordAuthentication() {
                    // Any other host asking for credentials gets null, so the account is offered
                    // only to the operator's host.
                    if (!menuHost.equalsIgnoreCase(getRequestingHost())) {
                        return null;
                    }
                    return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                }
            });
            HttpsURLConnection connection = (HttpsURLConnection) new URL(ServiceCommandClient.operatorUrl(context)
                    + "/MenuService.aspx?Method=GET_MENU&login=YOUR_LOGIN&password=YOUR_PASSWORD&def=" + URLEncoder.encode(user, "UTF-8")).openConnection();
            // When SslHelper gives no context, the connection keeps the platform's default socket
            // factory.
            SSLContext sslContext = SslHelper.createSslContext(context);
            if (sslContext != null) {
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // 15 seconds for connecting and for each read; a timeout throws, and the catch turns
            // it into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode sends the request; any status other than 200 yields null without
            // reading the body.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            String xml;
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8, whatever charset the
                // server declares.
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Document document = USSDCommandActivity.parseXml(xml);
            // A null document from parseXml gives a null result, and so does a result without a
            // menu on the next line.
            OperationResult result = document == null ? null : new OperationResult(document.getDocumentElement());
            // A refusal carries no GET_MENU.
            return result == null || result.menu == null ? null : result;
        } catch (Exception e) {
            // Every failure, whether from the URL, the network or parsing, ends here, so the
            // listener sees null just as it does for a non-200 answer.
            e.printStackTrace();
            return null;
        }
    }
}
