/*
 * Looks up the number registered for the logged-in user through a two-step exchange with the
 * billing server, and reports the outcome to a DidResultHandler. register starts NonceRequestTask,
 * which requests a nonce. Its onPostExecute derives a digest from the nonce, user name and
 * password, then starts AuthRequestTask, which sends the digest and turns the Status reply into
 * onFound or onNotFound. Both tasks share the url, user name, password and nonce fields; the nonce
 * is set before the second task starts. An empty or unrecognized reply at either step ends the
 * exchange with no callback.
 */
package com.elvalio.itelmobiledialer.service.registration;

import android.os.AsyncTask;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NumberRegistrar {
    String username;
    String url;
    String password;
    String nonce;

    /**
     * Created with each registrar from the application context held by AppContextHolder.
     */
    NumberRegistrar.RegistrationCallback callback = new DidResultHandler(AppContextHolder.getInstance().context);

    /**
     * Each call builds a new registrar, so separate registrations do not share a nonce.
     */
    public static void register() {
        NumberRegistrar registrar = new NumberRegistrar();
        registrar.startRegistration();
    }

    private void startRegistration() {
        // Both requests go to this one endpoint and differ only in their query parameters.
        this.url = DialerService.billingUrl + "/api/countryComNumberRegistrationRequest.jsp";
        this.username = AppPrefs.getUsername();
        this.password = AppPrefs.getPassword();
        NumberRegistrar.NonceRequestTask nonceTask = new NumberRegistrar.NonceRequestTask();
        nonceTask.execute(new String[0]);
    }


    /**
     * Reports whether the server returned a number. Neither method is called when a request fails.
     */
    public interface RegistrationCallback {
        void onNotFound();

        void onFound(String didNumber);
    }

    final class AuthRequestTask extends AsyncTask {
        private AuthRequestTask() {
        }

        @Override
        public final Object doInBackground(Object[] params) {
            return this.sendAuthRequest((String[])params);
        }

        @Override
        public final void onPostExecute(Object result) {
            String response = (String)result;
            super.onPostExecute(response);
            // The prefix test runs before trimming, so a reply that starts with whitespace is
            // ignored.
            if (response != null && response.length() > 0 && (response.startsWith("Status=") || response.startsWith("status="))) {
                String trimmed = response.trim();
                int start = 0;
                int index;
                // After trimming, the prefix sits at index 0, so start becomes 7, the length of
                // Status=.
                if (trimmed.startsWith("Status=")) {
                    index = trimmed.indexOf("Status=");
                    start = index + 7;
                } else if (trimmed.startsWith("status=")) {
                    index = trimmed.indexOf("status=");
                    start = index + 7;
                }

                // a single field means no number; a second field carries the number
                String[] parts = trimmed.substring(start).trim().split(":");
                // Example: Status=OK:0071234 splits into OK and 0071234 and calls onFound with
                // 0071234. Status=OK alone calls onNotFound. Three or more fields call nothing.
                if (parts.length == 1) {
                    NumberRegistrar.this.callback.onNotFound();
                } else if (parts.length == 2) {
                    NumberRegistrar.this.callback.onFound(parts[1].trim());
                }

            }
        }

        /**
         * Returns the reply with line breaks removed, or an empty string on a non-200 status or an
         * I/O failure.
         */
        private String sendAuthRequest(String... params) {
            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;

            try {
                // The digest travels in the password parameter, next to the user name and the
                // nonce from the first step.
                URL requestUrl = new URL(NumberRegistrar.this.url + "?user=" + NumberRegistrar.this.username + "&password=" + params[0] + "&nonce=" + NumberRegistrar.this.nonce);
                ToastUtil.logDebug("url = " + NumberRegistrar.this.url);
                connection = (HttpURLConnection)requestUrl.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                // getResponseCode sends the request, so no explicit connect call is needed.
                int responseCode = connection.getResponseCode();
                ToastUtil.logDebug("response code = " + String.valueOf(responseCode));
                if (responseCode == 200) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        while(true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }

                            response.append(line);
                        }
                    }
                }

                ToastUtil.logDebug("response = " + response.toString());
            } catch (IOException e) {
            } finally {
                // Disconnect runs on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return response.toString();
        }
    }

    final class NonceRequestTask extends AsyncTask {
        private NonceRequestTask() {
        }


        @Override
        public final Object doInBackground(Object[] params) {
            return this.fetchNonce();
        }

        @Override
        public final void onPostExecute(Object result) {
            String response = (String)result;
            super.onPostExecute(response);
            // An empty reply, as left by a failed request, or a reply without nonce ends the
            // exchange here.
            if (response != null && response.length() > 0) {
                if (response.contains("nonce")) {
                    // Skips the word nonce and the one character after it, so nonce=ab12 gives
                    // ab12. Everything from there to the end of the reply becomes the nonce.
                    NumberRegistrar.this.nonce = response.substring(response.indexOf("nonce") + 6);
                    ByteArray digest = new ByteArray(100);
                    ByteArray input = new ByteArray(100);
                    // the password is sent as a digest of nonce, user name and password
                    input.append(NumberRegistrar.this.nonce).append(NumberRegistrar.this.username).append(NumberRegistrar.this.password);
                    ByteDigest.digest(digest, input);
                    // The auth task is started only here, after the nonce field it reads has been
                    // set.
                    NumberRegistrar.this.new AuthRequestTask().execute(new String[]{digest.toString()});
                }

            }
        }

        /**
         * First request: only the user name is sent, and the reply is read the same way as in
         * sendAuthRequest.
         */
        private String fetchNonce() {
            StringBuilder response = new StringBuilder();
            HttpURLConnection connection = null;

            try {
                URL requestUrl = new URL(NumberRegistrar.this.url + "?user=" + NumberRegistrar.this.username);
                ToastUtil.logDebug("url = " + requestUrl.toString());
                connection = (HttpURLConnection)requestUrl.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "ANDROID");
                connection.setDoInput(true);
                int responseCode = connection.getResponseCode();
                ToastUtil.logDebug("responseCode = " + String.valueOf(responseCode));
                if (responseCode == 200) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        while(true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }

                            response.append(line);
                        }
                    }
                }

                ToastUtil.logDebug("response = " + response.toString());
            } catch (IOException e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return response.toString();
        }
    }
}
