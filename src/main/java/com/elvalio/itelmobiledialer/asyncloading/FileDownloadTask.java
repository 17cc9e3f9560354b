/*
 * Downloads a file in two requests on the AsyncTask worker thread. The first post sends only the
 * file name and gets back a nonce. The second post resends the same form with the user, the nonce
 * and the digest, and its body is the file itself. The resulting path reaches onPostExecute on the
 * main thread, which reports it to the context if the context is a download listener.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.util.HttpUtil;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a received file from the file server (UploadDownloadFile.do: a nonce first, then the
 * file for the MD5 of nonce, user and password) and tells the service (a DownloadListener).
 * Parameters: file name, user, password, message id, sender, local path.
 */
public final class FileDownloadTask extends AsyncTask<String, Void, String> {
    /**
     * Takes the value after "nonce=" up to the first '<', '&' or whitespace, so "nonce=ab12&x=1"
     * gives "ab12".
     */
    private static final Pattern NONCE = Pattern.compile("nonce=([^<&\\s]+)");
    private final Context context;

    public FileDownloadTask(Context context) {
        this.context = context;
    }

    /**
     * Posts the form to the upload-download address and returns the whole response body; a failure
     * to connect, write or read surfaces as IOException.
     */
    private static byte[] post(HashMap<String, String> form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ProfileManager.uploadDownloadUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(HttpUtil.buildQuery(form, "FileDownloadTask").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** The local path, or null where the download failed. */
    @Override
    protected String doInBackground(String... params) {
        // Only indexes 0, 1, 2 and 5 are read, but the task needs at least six parameters.
        String fileName = params[0], user = params[1], password = params[2], path = params[5];
        try {
            HttpUtil.init();
            HashMap<String, String> form = new HashMap<>();
            form.put("fileName", fileName);
            Matcher nonce = NONCE.matcher(new String(post(form), StandardCharsets.UTF_8));
            // If the first answer has no nonce, the task ends with null and no second request is
            // sent.
            if (!nonce.find()) return null;
            ByteArray digest = new ByteArray(100);
            ByteDigest.digest(digest, new ByteArray(100).append(nonce.group(1)).append(user).append(password));
            // The form still holds fileName, so the second request names the file as well as
            // carrying the proof.
            form.put("user", user);
            form.put("username", user);
            form.put("nonce", nonce.group(1));
            form.put("password", digest.toString());
            byte[] file = post(form);
            // the server answers a refusal as text "status=<code>"
            if (new String(file, 0, Math.min(file.length, 7), StandardCharsets.UTF_8).equals("status=")) return null;
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(file);
            }
            return path;
        } catch (IOException e) {
            ToastUtil.reportException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // A context that is not a listener gets no report; a null path reports failure.
        if (context instanceof ProfileManager.DownloadListener) {
            ((ProfileManager.DownloadListener) context).OnDownloadFinished(path, path != null, false, false);
        }
    }
}
