/*
 * Does its network work on one background thread and hands each outcome to the caller's callback
 * on the main thread. sendRequest chooses the address, then queues a task that reads the stored
 * credentials, makes the two posts through post and hashes with md5. Requests run one at a time in
 * the order they were sent, so one request's nonce fetch and reply never interleave with
 * another's. Any exception on the way, including a reply without a nonce or a status other than
 * 200, ends in onFailed.
 */
package com.elvalio.itelmobiledialer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts a request to the server's API with the nonce scheme: a first post gets "nonce=...", the
 * second carries the user and MD5(nonce + user + password). A request with "requestType" is a DID
 * forwarding request; the others go to the call history.
 */
public final class ApiClient {
    private static final ApiClient instance = new ApiClient();
    /**
     * With a single thread, a slow server delays every request queued after the current one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so both callback methods run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void sendRequest(HashMap<String, String> params, ResponseCallback callback) {
        // The address is read on the caller's thread, from ProfileManager's values at the moment
        // of the call rather than when the task runs.
        String url = params.containsKey("requestType") ? ProfileManager.countryForwardingUrl : ProfileManager.clientCallHistoryUrl;
        executor.execute(() -> {
            try {
                // Missing credentials become empty strings, so a hash is still computed and sent.
                String user = AppContextHolder.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("username", "");
                String password = AppContextHolder.context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("password", "");
                // An empty map gives an empty body; this post only fetches the nonce.
                String challenge = post(url, new HashMap<>());
                int at = challenge.indexOf("nonce=");
                if (at < 0) throw new IllegalStateException("no nonce");
                // For "nonce=ab12<br>ok", the text after the 6-character key is cut at the first
                // "<br>", "&" or whitespace, giving "ab12". A nonce at the very end is taken
                // whole.
                String nonce = challenge.substring(at + 6).split("<br>|&|\\s")[0];
                // A copy, so the caller's map is left unchanged; any username, nonce or password
                // keys it holds are overwritten here.
                HashMap<String, String> form = new HashMap<>(params);
                form.put("username", user);
                form.put("nonce", nonce);
                form.put("password", md5(nonce + user + password));
                String response = post(url, form);
                handler.post(() -> callback.onSuccess(response));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so the
                // callback never receives null.
                handler.post(() -> callback.onFailed(String.valueOf(e.getMessage())));
            }
        });
    }

    private static String post(String address, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        // "&" goes only between pairs, and a null value is sent as an empty one. The field order
        // follows HashMap iteration.
        for (Map.Entry<String, String> e : form.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Connecting and each read may take up to 15 seconds before they fail.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before the response code is asked for.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Any other status fails, including other 2xx codes; the failure text is, for example,
        // "HTTP 500".
        if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read signals the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // Trimmed so a trailing newline does not end up in the parsed nonce or in the reply.
            return bytes.toString("UTF-8").trim();
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits; the formatter treats a negative byte
        // as unsigned, so -1 gives "ff". The MD5 result is always 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
