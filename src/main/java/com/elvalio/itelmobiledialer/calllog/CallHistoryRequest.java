package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the call-history address as it is, off the main thread, and hands the answer or the
 * failure to its listeners. Without the user's proof the server answers with its nonce, which
 * lists no calls.
 */
public final class CallHistoryRequest {
    public CallHistoryRequest(CallLogFetcher fetcher, String url, CallHistoryResponseListener listener,
                              CallHistoryErrorListener errorListener) {
        ThreadHelper.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                    listener.onResponse(body.toString("UTF-8").trim());
                }
            } catch (Exception e) {
                errorListener.onError(e);
            }
        });
    }
}
