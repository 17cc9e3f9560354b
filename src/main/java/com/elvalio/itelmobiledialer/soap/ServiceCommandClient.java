/*
 * Sends a generic InvokeServiceCommand SOAP request with a caller-chosen operation and optional
 * userData, and reports the returned ResultCode. sendRequest checks network availability, builds
 * the body and runs a SoapTask. The task shows a progress dialog, posts over HTTPS in the
 * background, then parses the reply on the UI thread. Parsing maps the reply to 1 (success), 0
 * (failure) or 2 (missing or invalid) and shows a matching toast. ussdCallback, when set, learns
 * whether a valid code arrived. operatorUrl is static and also supplies the server address used by
 * AllCallsRoutingManager.
 */
package com.elvalio.itelmobiledialer.soap;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.dialer.ussd.OnRequestCompleteListener;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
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

/**
 * Sends InvokeServiceCommand SOAP requests and reports the result code
 */
public final class ServiceCommandClient {
    Context context;
    ProgressDialog progressDialog;
    SoapCallback callback;
    /**
     * Public so that callers can set it after construction; it is optional and only consulted in
     * onPostExecute.
     */
    public OnRequestCompleteListener ussdCallback;

    public interface SoapCallback {
    }

    /**
     * The context is used to show the progress dialog and to read the operator_server preference.
     */
    public ServiceCommandClient(Context context) {
        this.context = context;
    }

    /** The operator's server: the "operator_server" setting, by default the address it always had. */
    public static String operatorUrl(Context context) {
        // The returned string serves both as the base URL that gets "/CommandService.svc" appended
        // and as the source of the host that receives credentials.
        return context.getSharedPreferences("DialerPref", Context.MODE_PRIVATE).getString("operator_server", "https://203.0.113.10:943");
    }

    /**
     * When hasUserData is false, userData is ignored and may be null. For example, operation "X"
     * with hasUserData false produces no userData element. msisdn, operation and userData are
     * inserted verbatim, without XML escaping.
     */
    public static String buildSoapBody(String msisdn, String operation, String userData, boolean hasUserData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
        sb.append("<s:Body>\n");
        sb.append("<InvokeServiceCommand>\n");
        sb.append("<login>YOUR_SERVICE_LOGIN</login>\n");
        sb.append("<password>YOUR_SERVICE_PASSWORD</password>\n");
        sb.append("<contractNum>").append(msisdn).append("</contractNum>\n");
        sb.append("<operation>").append(operation).append("</operation>\n");
        if (hasUserData) {
            sb.append("<userData>").append(userData).append("</userData>\n");
        }
        sb.append("</InvokeServiceCommand>\n");
        sb.append("</s:Body>\n");
        sb.append("</s:Envelope>");
        return sb.toString();
    }

    public final void sendRequest(String msisdn, String operation, String userData, boolean userDataPresent) {
        // When offline, only a toast is shown: no task, no dialog and no ussdCallback call.
        if (NetworkUtil.isNetworkAvailable(AppContextHolder.getInstance().context)) {
            String soapBody = buildSoapBody(msisdn, operation, userData, userDataPresent);
            new SoapTask().execute(soapBody);
        } else {
            ToastUtil.showToast(AppContextHolder.context.getString(R.string.noInternet));
        }
    }

    public final class SoapTask extends AsyncTask<String, Void, String> {

        /**
         * The constructor is private, so tasks are only created through sendRequest.
         */
        private SoapTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            try {
                // Dialog failures are only logged, and the request still runs.
                ServiceCommandClient.this.progressDialog = new ProgressDialog(ServiceCommandClient.this.context, R.style.ProgressDialog);
                ServiceCommandClient.this.progressDialog.setMessage(ServiceCommandClient.this.context.getString(R.string.please_wait));
                ServiceCommandClient.this.progressDialog.setIndeterminate(true);
                ServiceCommandClient.this.progressDialog.setCancelable(true);
                ServiceCommandClient.this.progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final String doInBackground(String... params) {
            return postRequest(params);
        }

        @Override
        protected final void onPostExecute(String response) {
            // The dialog is dismissed before parsing, so it closes whatever the outcome.
            try {
                if (ServiceCommandClient.this.progressDialog != null) {
                    ServiceCommandClient.this.progressDialog.dismiss();
                    ServiceCommandClient.this.progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(response);
            System.out.println("soapresponse: " + response);

            // parseResultCode also shows the toast, so every path through here shows exactly one
            // toast.
            int resultCode = parseResultCode(response);

            // ussdCallback is only notified while callback is null; it receives true for code 0 or
            // 1 and false for code 2.
            if (callback == null && ussdCallback != null) {
                ussdCallback.onRequestComplete(resultCode != 2);
            }
        }

        private String postRequest(String... params) {
            HttpsURLConnection httpsURLConnection = null;
            String body = params[0];
            try {
                // Captured so that the process-wide default authenticator set below offers
                // credentials only to the operator's host and returns null for any other host.
                final String operatorHost = new URL(operatorUrl(ServiceCommandClient.this.context)).getHost();
                Authenticator.setDefault(new Authenticator() {
                    protected final PasswordAuthentication getPasswordAuthentication() {
                        if (!operatorHost.equalsIgnoreCase(getRequestingHost())) {
                            return null;
                        }
                        return new PasswordAuthentication("YOUR_API_USER", "YOUR_API_PASSWORD".toCharArray());
                    }
                });
                httpsURLConnection = (HttpsURLConnection) new URL(operatorUrl(ServiceCommandClient.this.context) + "/CommandService.svc").openConnection();
                SslHelper sslHelper = new SslHelper();
                // A null SSL context leaves the default socket factory in place; the hostname
                // verifier is always the helper's.
                SSLContext sslContext = SslHelper.createSslContext(ServiceCommandClient.this.context);
                if (sslContext != null) {
                    httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                httpsURLConnection.setHostnameVerifier(sslHelper.getHostnameVerifier());
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("SOAPAction", "http://tempuri.org/IBubbleService/InvokeServiceCommand");
                httpsURLConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The body is sent as UTF-8, and the length counts the same bytes.
                byte[] bodyBytes = body.getBytes("UTF-8");
                httpsURLConnection.setRequestProperty("Content-Length", "" + bodyBytes.length);
                httpsURLConnection.setUseCaches(false);
                httpsURLConnection.setDoInput(true);
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setConnectTimeout(15000);
                // 15-second connect and read limits; a timeout surfaces as an IOException and
                // yields an empty string.
                httpsURLConnection.setReadTimeout(15000);
                DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                dataOutputStream.write(bodyBytes);
                dataOutputStream.flush();
                dataOutputStream.close();
                // Any status other than 200 skips the body and returns an empty string, which
                // parses as code 2.
                if (httpsURLConnection.getResponseCode() == 200) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        stringBuilder.append(readLine).append("\n");
                    }
                    bufferedReader.close();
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
         * A null or empty response returns 2 at once. After a full parse, only "1" and "0" are
         * recognised, so a value such as "3" falls through to the final return of 2 with the
         * invalid-response toast. XML and read errors also end there.
         */
        private static int parseResultCode(String response) {
            if (response == null || response.length() == 0) {
                showResult(2);
                return 2;
            }

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(response));
                int eventType = parser.getEventType();
                boolean hasResultCode = false;
                String resultCode = null;
                // Event 1 is END_DOCUMENT, 2 is START_TAG, 3 is END_TAG and 4 is TEXT. resultCode
                // keeps the last text seen inside a ResultCode element.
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
                                resultCode = parser.getText();
                            }
                            break;
                    }
                    eventType = parser.next();
                }
                if (resultCode == null) {
                    showResult(2);
                    return 2;
                } else if (resultCode.equals("1")) {
                    showResult(1);
                    return 1;
                } else if (resultCode.equals("0")) {
                    showResult(0);
                    return 0;
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            showResult(2);
            return 2;
        }

        /**
         * Code 1 shows the success toast, 0 the failure toast and 2 the invalid-response toast;
         * any other code shows nothing.
         */
        private static void showResult(int resultCode) {
            if (resultCode == 1) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.activation_done_successfully));
            } else if (resultCode == 0) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.activation_not_successful));
            } else if (resultCode == 2) {
                ToastUtil.showToast(AppContextHolder.context.getString(R.string.invalid_response_from_server));
            }
        }
    }
}
