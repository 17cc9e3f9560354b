/*
 * Downloads a URL over HTTPS into a local file on a background thread and tells a Callback only
 * whether it failed. The static execute method checks connectivity, builds the task and starts it;
 * doInBackground runs downloadFile, which sets the failed flag on any exception. onPostExecute
 * then hands that flag to the listener on the main thread. When no network is available, a toast
 * is shown instead and the listener is never called.
 */
package com.elvalio.revechatsdk.transfer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.AppUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class DownloadFileTask extends AsyncTask<String, Integer, String> {
    Context context;
    Callback listener;
    /**
     * Written on the worker thread in downloadFile and read in onPostExecute; AsyncTask runs these
     * in that order, so onPostExecute sees the final value.
     */
    boolean failed = false;
    String filePath;

    @Override
    protected final String doInBackground(String... args) {
        return downloadFile(args);
    }

    @Override
    protected final void onPostExecute(String response) {
        super.onPostExecute(response);
        // The listener gets no data, only the flag; the downloaded bytes are in filePath.
        if (listener != null)
            listener.onResult(failed);
    }

    private DownloadFileTask(Context context, String filePath, Callback listener) {
        this.context = context;
        this.listener = listener;
        this.filePath = filePath;
    }

    /**
     * The only way to create and start a task, since the constructor is private; url becomes
     * args[0] in downloadFile.
     */
    public static void execute(Context context, String url, String filePath, Callback listener) {
        AppLogger.logDebug("DownloadFileTask", "executeTask");
        if (AppUtils.isNetworkAvailable(context)) {
            DownloadFileTask task = new DownloadFileTask(context, filePath, listener);
            // From API 11 the thread pool executor is requested explicitly; older versions fall
            // back to plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AppLogger.logDebug("DownloadFileTask", "greater then or equels api level 11");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                AppLogger.logDebug("DownloadFileTask", "less then api level 11");
                task.execute(url);
            }

        } else {
            AppLogger.logDebug("DownloadFileTask", "Internet Not Available");
            Toast.makeText(context, AppResources.Strings.revechatsdk_no_internet, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Copies the response body into filePath and returns null in every case, so callers learn the
     * outcome only through failed.
     */
    private String downloadFile(String... args) {
        String response = null;
        String url = args[0];
        try {
            URL urlObj = new URL(url);
            Log.d("DownloadFileTask", "url:" + urlObj.toString());
            URLConnection conn = urlObj.openConnection();
            // openHttpsConnection casts the connection, so a non-HTTPS URL throws here and is
            // reported as failed.
            HttpsURLConnection connection = HttpUtils.openHttpsConnection(conn);
            // Both timeouts are 60000 ms, that is 60 seconds each.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.connect();
            // Try-with-resources closes both streams before the finally block disconnects; an
            // error mid-copy leaves the bytes already written in filePath.
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                 OutputStream output = new FileOutputStream(filePath)) {
                // Reads 1024-byte chunks and writes only count bytes, because the last read is
                // short: a 2500-byte body goes out as 1024, 1024 and 452.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLogger.logWarning("DownloadFileTask", e);
            failed = true;
        }
        return response;
    }

    public interface Callback {
        void onResult(boolean failed);
    }
}
