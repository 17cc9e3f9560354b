/*
 * Sends a FOLLOW_ME SOAP command that switches call routing on or off for a contract number, then
 * reports the outcome to the UI. sendSwitchRequest builds the body and starts a SwitchTask. The
 * task shows a progress dialog on the UI thread, posts over HTTPS on a background thread, and
 * parses ResultCode back on the UI thread. Only a ResultCode of "1" writes the requested state to
 * the IS_ALL_CALLS_IN_BUBBLETONE_ENABLED flag in DialerPref. Every other outcome hands the
 * listener the flag's stored value unchanged and shows a toast. The server address comes from
 * ServiceCommandClient.operatorUrl.
 */
package com.elvalio.itelmobiledialer.soap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.SslHelper;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AllCallsRoutingManager {
    Context context;
    /**
     * Created in onPreExecute, then dismissed and set to null in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * The listener is the context itself, so the constructor's cast throws ClassCastException if
     * the context does not implement ResultListener.
     */
    ResultListener listener;
    SharedPreferences preferences;

    /**
     * Receives the state the UI should show: the requested state after a successful switch,
     * otherwise the stored flag.
     */
    public interface ResultListener {
        void onResult(boolean isEnabled);
    }

    public AllCallsRoutingManager(Context context) {
        this.context = context;
        this.listener = (ResultListener) context;
        // DialerPref also holds the operator_server setting that ServiceCommandClient.operatorUrl
        // reads.
        this.preferences = context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
    }

    /**
     * Both values are inserted verbatim, so they must not contain XML markup characters. For
     * example, msisdn "123" with switch_ "ON" gives contractNum 123 and userData Switch=ON.
     */
    private static String buildSoapBody(String msisdn, String switch_) {
        String content = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "<s:Body>\n"
                + "<InvokeServiceCommand>\n"
                + "<login>YOUR_SERVICE_LOGIN</login>\n"
                + "<password>YOUR_SERVICE_PASSWORD</password>\n"
                + "<contractNum>" + msisdn + "</contractNum>\n"
                + "<operation>FOLLOW_ME</operation>\n"
                + "<userData>Switch=" + switch_ + "</userData>\n"
                + "</InvokeServiceCommand>\n"
                + "</s:Body>\n"
                + "</s:Envelope>";
        return content;
    }

    public final void sendSwitchRequest(String msisdn, String switch_) {
        String soapBody = buildSoapBody(msisdn, switch_);
        // Only the exact string "ON" counts as enabling, so "on", "OFF" or any other value is
        // handled as a disable request for both the stored flag and the toast wording. A null
        // switch_ throws here, after the body is built but before any task starts.
        new SwitchTask(switch_.equals("ON")).execute(soapBody);
    }

    final class SwitchTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the requested direction; it decides the flag value written on success and which
         * toast text is shown.
         */
        private boolean enabled;

        public SwitchTask(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Any exception while creating or showing the dialog is only logged, and the request
            // still runs.
            try {
                AllCallsRoutingManager.this.progressDialog = new ProgressDialog(AllCallsRoutingManager.this.context, R.style.ProgressDialog);
                AllCallsRoutingManager.this.progressDialog.setMessage(AppContextHolder.context.getString(R.string.please_wait));
                AllCallsRoutingManager.this.progressDialog.setIndeterminate(true);
                // Cancelling the dialog only closes it; the task keeps running and onPostExecute
                // still fires.
                AllCallsRoutingManager.this.progressDialog.setCancelable(true);
                AllCallsRoutingManager.this.progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final String doInBackground(String... params) {
            // Runs on the background thread. It returns the trimmed body for HTTP 200, and an
            // empty string for any other status or an I/O error.
            return postRequest(params);
        }

        @Override
        protected final void onPostExecute(String response) {
            String text = null;
            try {
                // The dialog is dismissed before parsing, so it closes whatever the outcome.
                if (AllCallsRoutingManager.this.progressDialog != null) {
                    AllCallsRoutingManager.this.progressDialog.dismiss();
                    AllCallsRoutingManager.this.progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(response);
            System.out.println("soapresponse: " + response);
            // An empty string from postRequest, meaning a non-200 status or an I/O failure, takes
            // the else branch and is reported as an invalid response.
            if (response != null && response.length() != 0) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(response));
                    int eventType = parser.getEventType();
                    boolean hasResultCode = false;
                    // Event 1 is END_DOCUMENT, 2 is START_TAG, 3 is END_TAG and 4 is TEXT. The flag
                    // is reset at every start and end tag, so text keeps the last TEXT event seen
                    // directly inside a ResultCode element.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // getName is null for TEXT events, but name is only dereferenced in the
                        // START_TAG case.
                        String name = parser.getName();
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                hasResultCode = name.equalsIgnoreCase("ResultCode");
                                break;
                            case XmlPullParser.END_TAG:
                                hasResultCode = false;
                                break;
                            case XmlPullParser.TEXT:
                                if (hasResultCode) {
                                    text = parser.getText();
                                    break;
                                } else {
                                    break;
                                }
                        }
                        eventType = parser.next();
                    }
                    // No ResultCode text was found: the stored flag is reported unchanged and the
                    // invalid-response toast is shown.
                    if (text == null) {
                        AllCallsRoutingManager.this.listener.onResult(AllCallsRoutingManager.this.preferences.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
                        showResult(2);
                    } else if (text.equals("1")) {
                        if (this.enabled) {
                            AllCallsRoutingManager.this.preferences.edit().putBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", true).apply();
                            AllCallsRoutingManager.this.listener.onResult(true);
                        } else {
                            AllCallsRoutingManager.this.preferences.edit().putBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false).apply();
                            AllCallsRoutingManager.this.listener.onResult(false);
                        }
                        showResult(1);
                    } else {
                        // "0" leaves the flag untouched and shows the failure toast. Any other
                        // value, such as "5", produces neither a listener call nor a toast.
                        if (text.equals("0")) {
                            AllCallsRoutingManager.this.listener.onResult(AllCallsRoutingManager.this.preferences.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
                            showResult(0);
                        }
                    }
                } catch (XmlPullParserException e) {
                    // A malformed XML or read error is reported the same way as a missing
                    // ResultCode.
                    AllCallsRoutingManager.this.listener.onResult(AllCallsRoutingManager.this.preferences.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
                    showResult(2);
                    e.printStackTrace();
                } catch (IOException e) {
                    AllCallsRoutingManager.this.listener.onResult(AllCallsRoutingManager.this.preferences.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
                    showResult(2);
                    e.printStackTrace();
                }
            } else {
                AllCallsRoutingManager.this.listener.onResult(AllCallsRoutingManager.this.preferences.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
                showResult(2);
            }
        }

        private String postRequest(String... params) {
            HttpsURLConnection httpsURLConnection = null;
            String body = params[0];
            try {
                // The operator's host is captured so that credentials are only offered to that
                // host.
                final String operatorHost = new URL(ServiceCommandClient.operatorUrl(AllCallsRoutingManager.this.context)).getHost();
                // Authenticator.setDefault replaces the process-wide default, so this
                // authenticator answers challenges for every connection. Returning null for any
                // other host gives those connections no credentials.
                Authenticator.setDefault(new Authenticator() {
                    protected final PasswordAuthentication getPasswordAuthentication() {
                        if (!operatorHost.equalsIgnoreCase(getRequestingHost())) {
                            return null;
                        }
                        return new PasswordAuthentication("YOUR_API_USER", "YOUR_API_PASSWORD".toCharArray());
                    }
                });
                httpsURLConnection = (HttpsURLConnection) new URL(ServiceCommandClient.operatorUrl(AllCallsRoutingManager.this.context) + "/CommandService.svc").openConnection();
                SslHelper sslHelper = new SslHelper();
                // Uses the helper's SSL context when it returns one, otherwise the connection
                // keeps the platform's default socket factory. The hostname verifier always comes
                // from the helper.
                SSLContext sslContext = SslHelper.createSslContext(AllCallsRoutingManager.this.context);
                if (sslContext != null) {
                    httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                httpsURLConnection.setHostnameVerifier(sslHelper.getHostnameVerifier());
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("SOAPAction", "http://tempuri.org/IBubbleService/InvokeServiceCommand");
                httpsURLConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // writeBytes sends the low byte of each char, while the length counts the body's
                // bytes in the default charset; the two agree only for an ASCII body.
                httpsURLConnection.setRequestProperty("Content-Length", "" + body.getBytes().length);
                httpsURLConnection.setUseCaches(false);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                // 15-second connect and read limits; a timeout surfaces as an IOException and
                // yields an empty string.
                httpsURLConnection.setConnectTimeout(15000);
                httpsURLConnection.setReadTimeout(15000);
                DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                dataOutputStream.writeBytes(body);
                dataOutputStream.flush();
                dataOutputStream.close();
                int responseCode = httpsURLConnection.getResponseCode();
                ToastUtil.logDebug("responseCode = " + responseCode);
                // Only status 200 has its body read; any other status returns an empty string,
                // which onPostExecute treats as invalid.
                if (responseCode == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // Lines are rejoined with \n, and the trim below drops the final newline.
                        stringBuilder.append(readLine).append("\n");
                    }
                    bufferedReader.close();
                    ToastUtil.logDebug("response = " + stringBuilder.toString());
                    String trimmed = stringBuilder.toString().trim();
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                    return trimmed;
                }
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                return "";
            } catch (Throwable throwable) {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
                throw throwable;
            }
        }

        /**
         * Code 1 means success, 0 failure and 2 an invalid or missing response, and the wording
         * depends on the requested direction. Any other code shows nothing.
         */
        private void showResult(int resultCode) {
            if (this.enabled) {
                if (resultCode == 1) {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_successful));
                } else if (resultCode == 0) {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_activation_failed));
                } else if (resultCode == 2) {
                    ToastUtil.showToast(AppContextHolder.context.getString(R.string.invalid_response_from_server));
                }
            } else if (resultCode == 1) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_deactivation_successful));
            } else if (resultCode == 0) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.all_calls_in_bubbletone_deactivation_failed));
            } else if (resultCode == 2) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.invalid_response_from_server));
            }
        }
    }
}
