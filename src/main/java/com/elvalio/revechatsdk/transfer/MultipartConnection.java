/*
 * Opens an HTTPS POST declared as multipart/form-data and exposes its request body stream, so the
 * caller writes each part itself. The constructor configures the connection, connects and opens
 * outputStream. The caller then writes parts framed with boundaryPrefix and boundary, and calls
 * readResponse once to get the reply, after which the connection is closed.
 */
package com.elvalio.revechatsdk.transfer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public final class MultipartConnection {
    private HttpsURLConnection connection;
    private String url;

    /**
     * Built from the current time in milliseconds: a clock value of 42 gives "SwA42SwA". The same
     * value goes into the header and into every part delimiter.
     */
    String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
    String boundaryPrefix = "--";
    OutputStream outputStream;
    Context context;

    public MultipartConnection(Context context, String url) throws Exception {
        this.url = url;
        this.context = context;
        URLConnection conn = new URL(url).openConnection();
        connection = HttpUtils.openHttpsConnection(conn);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Request properties must be set before connect on the next lines, because URLConnection
        // rejects them once connected.
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;" + " " + "boundary=" + boundary);

        connection.connect();
        outputStream = connection.getOutputStream();
    }

    /**
     * readLine strips line terminators and lines are joined with no separator, so a body "a\nb"
     * comes back as "ab". The finally block disconnects, so this object can serve one exchange
     * only.
     */
    public final String readResponse() throws Exception {
        try {
            InputStream is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }
}
