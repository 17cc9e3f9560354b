/*
 * Fetches the operator's menu description over HTTPS and applies one setting from it.
 * MenuRequestTask downloads the XML in the background, with HTTP authentication limited to the
 * request host, and returns the body or an empty string on any failure. On the main thread the
 * body is parsed. Unless any OPERATION_RESULT reads 0, the first Switch block of each command sets
 * the all-calls boolean preference, and a local broadcast announces that a response arrived. The
 * context and preferences passed in serve the SSL setup, the preference write and the broadcast.
 */
package com.elvalio.itelmobiledialer.service.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.SslHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class MenuSettingsLoader {

    /**
     * Inner class with an implicit MenuSettingsLoader reference. params must hold the menu URL
     * first.
     */
    final class MenuRequestTask extends AsyncTask {
        private Context context;
        private SharedPreferences prefs;

        /**
         * Runs on a background thread. The result is always a String, empty on failure.
         */
        protected final Object doInBackground(Object[] params) {
            return this.fetchMenu((String[])params);
        }

        protected final void onPostExecute(Object result) {
            String response = (String)result;
            try {
                // An empty body fails to parse and yields null, so a failed fetch changes nothing.
                Document document = this.parseXml(response);
                if (document != null) {
                    NodeList results = document.getElementsByTagName("OPERATION_RESULT");
                    // When the reply has no OPERATION_RESULT element at all, nothing is applied.
                    if (results.getLength() != 0) {
                        for(int i = 0; i < results.getLength(); ++i) {
                            // Any result that reads 0 after trimming whitespace stops processing
                            // before any preference changes.
                            if (((Element)results.item(i)).getTextContent().trim().equalsIgnoreCase("0")) {
                                return;
                            }
                        }

                        // getElementsByTagName searches all descendants, so MenuItem, Command and
                        // OperationBlock elements are found at any depth below their parents.
                        NodeList menuItems = document.getElementsByTagName("MenuItem");

                        for(int i = 0; i < menuItems.getLength(); ++i) {
                            NodeList commands = ((Element)menuItems.item(i)).getElementsByTagName("Command");

                            for(int j = 0; j < commands.getLength(); ++j) {
                                NodeList blocks = ((Element)commands.item(j)).getElementsByTagName("OperationBlock");
                                int k = 0;

                                while(k < blocks.getLength()) {
                                    Element block = (Element)blocks.item(k);
                                    System.out.println("OPERATIONBLOCK : " + block.getAttribute("Position") + " "
                                            + block.getAttribute("Type") + " " + block.getAttribute("Title") + " "
                                            + block.getAttribute("Data") + " " + block.getTextContent());
                                    // Blocks of other types are skipped. The match on Switch
                                    // ignores case.
                                    if (!block.getAttribute("Type").equalsIgnoreCase("Switch")) {
                                        ++k;
                                        continue;
                                    }

                                    // Data other than ON or OFF leaves the preference unchanged,
                                    // but the broadcast below is still sent.
                                    if (block.getAttribute("Data").equalsIgnoreCase("ON")) {
                                        this.prefs.edit().putBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", true).apply();
                                    } else if (block.getAttribute("Data").equalsIgnoreCase("OFF")) {
                                        this.prefs.edit().putBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false).apply();
                                    }

                                    Intent intent = new Intent("ALL_CALLS_IN_BUBBLETONE_ENABLED_RESPONSE_RECEIVED_ACTION");
                                    // Sent once for each command that has a Switch block, so
                                    // several such commands give several broadcasts.
                                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                                    // only the first switch block of a command is applied
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while walking the document is printed. Preferences already written
                // stay written.
                e.printStackTrace();
            }
        }

        MenuRequestTask(Context context, SharedPreferences prefs) {
            this.context = context;
            this.prefs = prefs;
        }

        /**
         * Returns the response body with each line ending in a newline. It returns an empty string
         * on a bad URL, a non-200 status or any exception.
         */
        private String fetchMenu(String... params) {
            try {
                URL url;
                try {
                    url = new URL(params[0]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A null URL makes the getHost call below throw, and the catch turns that into
                    // an empty result.
                    url = null;
                }

                try {
                    final String menuHost = url.getHost();
                    // Authenticator.setDefault replaces the authenticator for the whole process,
                    // and it stays in place after this request.
                    Authenticator.setDefault(new Authenticator() {
                        protected final PasswordAuthentication getPasswordAuthentication() {
                            // Credentials are supplied only when the challenge comes from the menu
                            // host. Other hosts get none.
                            if (!menuHost.equalsIgnoreCase(getRequestingHost())) {
                                return null;
                            }
                            return new PasswordAuthentication("YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                        }
                    });
                    HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                    SslHelper sslHelper = new SslHelper();
                    // When no SSL context is built, the connection keeps its default socket
                    // factory.
                    SSLContext sslContext = SslHelper.createSslContext(this.context);
                    if (sslContext != null) {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }

                    connection.setHostnameVerifier(sslHelper.getHostnameVerifier());
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-length", "0");
                    connection.setUseCaches(false);
                    connection.setAllowUserInteraction(false);
                    // Connecting and reading may each take up to 15 seconds.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.connect();
                    // Any status other than 200 falls through to the empty result.
                    if (connection.getResponseCode() == 200) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            StringBuilder builder = new StringBuilder();

                            while(true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }

                                builder.append(line);
                                builder.append("\n");
                            }

                            return builder.toString();
                        } finally {
                            // Disconnects after reading, whether the read finished or threw.
                            connection.disconnect();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        /**
         * Returns a DOM document, or null when the parser cannot be built or the text is not
         * well-formed XML.
         */
        private Document parseXml(String xml) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so external entities are never resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Fallback when that feature is unsupported: entity references are left
                // unexpanded.
                factory.setExpandEntityReferences(false);
            }

            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource source = new InputSource();
                // Reads from the string as characters, so no byte encoding is involved.
                source.setCharacterStream(new StringReader(xml));
                return builder.parse(source);
            } catch (ParserConfigurationException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            } catch (SAXException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            } catch (IOException e) {
                Log.e("Error: ", e.getMessage());
                return null;
            }
        }
    }
}
