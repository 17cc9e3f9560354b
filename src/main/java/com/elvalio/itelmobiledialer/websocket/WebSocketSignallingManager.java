/*
 * Keeps one signalling WebSocket per process, logs in over it with a nonce-based MD5 hash, and
 * passes incoming JSON to registered listeners. connect opens the socket; on success the state
 * becomes CONNECTED and a login is posted. The server's login reply moves the state to REGISTERED,
 * and queued outgoing messages are then flushed. Socket callbacks only post work to the shared
 * Handler, so state changes caused by messages, closes and errors, and every listener call, run on
 * that Handler's thread. Most state is static, so the first getInstance call and later login calls
 * set it for every caller.
 */
package com.elvalio.itelmobiledialer.websocket;

import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.WebSocket;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class WebSocketSignallingManager {
    /**
     * Written from the library's connect callback and read on other threads. Only the current
     * socket's close is reported.
     */
    private static volatile WebSocket socket;
    private static WebSocketSignallingManager instance;
    private static Handler handler;
    private static volatile WebSocketConnectionState connectionState;

    /**
     * Shared credentials. login overwrites them, and they feed every MD5 login hash, including the
     * reply to a 401 challenge.
     */
    private static String userId = "", password = "", nonce = "", imei = "";

    public static final HashSet<String> numberSet = new HashSet<>();
    private final Object lock = new Object();
    private final HashSet<MessageListener> listeners = new HashSet<>();
    /**
     * Messages sent before registration. They are flushed in order once the server answers a login
     * with status 200.
     */
    public static final CopyOnWriteArrayList<JSONObject> pendingRequests = new CopyOnWriteArrayList<>();
    private AsyncHttpClient httpClient;
    /**
     * Set to false by connect and to true by onClosed under lock.
     */
    private boolean closed;

    /**
     * Reached only through getInstance. It replaces any listeners with the given one and stores
     * the Handler that every callback is posted to.
     */
    private WebSocketSignallingManager(Handler handler, MessageListener listener, String userId, String password) {
        WebSocketSignallingManager.handler = handler;
        synchronized (listeners) {
            listeners.clear();
            listeners.add(listener);
        }
        connectionState = WebSocketConnectionState.NEW;
        httpClient = AsyncHttpClient.getDefaultInstance();
        WebSocketSignallingManager.userId = userId;
        WebSocketSignallingManager.password = password;
    }

    /**
     * Only the first call creates the instance. Later calls return it and ignore all four
     * arguments, so further listeners must be added with addListener.
     */
    public static WebSocketSignallingManager getInstance(Handler handler, MessageListener listener, String userId, String password) {
        if (instance == null) {
            synchronized (WebSocketSignallingManager.class) {
                if (instance == null) {
                    instance = new WebSocketSignallingManager(handler, listener, userId, password);
                }
            }
        }
        return instance;
    }

    public static void setImei(String imei) {
        WebSocketSignallingManager.imei = imei;
    }

    public static String getImei() {
        return imei;
    }

    public static String getUserId() {
        return userId;
    }

    public final void addListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(MessageListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private TrustManager[] createTrustManagers() {
        try {
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted certificates.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // Any failure is rethrown unchecked, so connect throws before any socket is opened.
            throw new IllegalStateException(e);
        }
    }

    public static WebSocketConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * The socket opens asynchronously. connect returns once the request is issued, and
     * onConnectResult later sets CONNECTED or reports a close.
     */
    public final void connect(String url) throws Exception {
        connectionState = WebSocketConnectionState.CONNECTING;
        closed = false;

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, createTrustManagers(), new SecureRandom());

        this.httpClient.getSSLSocketMiddleware().setTrustManagers(createTrustManagers());
        this.httpClient.getSSLSocketMiddleware().setHostnameVerifier((hostname, session) -> verifyWithDefaultVerifier(hostname, session));
        this.httpClient.getSSLSocketMiddleware().setSSLContext(sc);

        try {
            // Any previous socket is closed first; its close callback reports only if it is still
            // the current socket.
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("WSSignallingManager", "WebSocket Going to connect to:" + url + " state: " + connectionState);
        AsyncHttpRequest request = new AsyncHttpGet(url.replace("ws://", "http://").replace("wss://", "https://"));
        request.setTimeout(10000);
        httpClient.websocket(request, "my-protocol", (ex, webSocket) -> onConnectResult(ex, webSocket));
    }

    private void onConnectResult(Exception ex, WebSocket ws) {
        if (ws != null) {
            connectionState = WebSocketConnectionState.CONNECTED;
            Log.i("WSSignallingManager", "WebSocket connected " + connectionState + " ws: " + ws + " ex: " + ex);
            // Registration is posted after the state becomes CONNECTED, which login requires.
            socket = ws;
            // String frames are handed to the Handler instead of being processed on the library's
            // thread.
            ws.setStringCallback(message -> onRawMessage(ws, message));
            socket.setClosedCallback((CompletedCallback) closeError -> {
                if (socket == ws) onClosed(closeError);
            });
            // Register with the stored credentials
            handler.post(() -> registerStoredUser());
        } else {
            Log.e("WSSignallingManager", "WS is null. Could not set callbacks", ex);
            // Listeners are told as for a close, which leaves the state CLOSED, so the next
            // connect tries again.
            onClosed(ex);
        }
    }

    private void onRawMessage(WebSocket ws, String message) {
        handler.post(() -> handleIncoming(message, ws));
    }

    /**
     * Parses one incoming message and handles login replies, which have rType 0. The JSON is
     * passed to listeners only while the state is CONNECTED or REGISTERED.
     */
    private void handleIncoming(String payload, WebSocket ws) {
        try {
            JSONObject json = new JSONObject(payload);
            Log.i("WSSignallingManager", "WSS->C: " + json.toString(4));

            // Handle auth responses
            if (json.has("rType") && json.getInt("rType") == 0) {
                // Status 200 completes login: the state becomes REGISTERED, every queued message
                // is sent, and the queue is emptied.
                if (json.has("sts") && json.getInt("sts") == 200) {
                    connectionState = WebSocketConnectionState.REGISTERED;
                    Log.d("WSSignallingManager", "C->WSS: Sending pending messages if any");
                    synchronized (pendingRequests) {
                        for (JSONObject msg : pendingRequests) {
                            Log.w("WSSignallingManager", "C->WSS: pending message: " + msg.toString());
                            // The state is already REGISTERED, so send sends directly instead of
                            // queuing again.
                            send(msg);
                        }
                        pendingRequests.clear();
                    }
                } else if (json.has("sts") && json.getInt("sts") == 401) {
                    // A 401 that carries a nonce is a challenge. The nonce is stored, and a login
                    // hashed as the MD5 of nonce, user id and password is sent on the socket that
                    // delivered the challenge. After a login the state is still REGISTERING here,
                    // so this reply is not passed to listeners. A 401 without a nonce sends
                    // nothing.
                    if (json.has("nonce")) {
                        nonce = json.getString("nonce");
                        JSONObject loginrequest = new JSONObject();
                        try {
                            loginrequest.put("type", 0);
                            loginrequest.put("uid", userId);
                            loginrequest.put("pass", md5(nonce + userId + password));
                            loginrequest.put("nonce", nonce);
                            loginrequest.put("imei", imei);
                            ws.send(loginrequest.toString(4));
                            Log.i("WSSignallingManager", "C->WSS: " + loginrequest.toString(4));
                        } catch (Exception e) {
                            Log.e("WSSignallingManager", "error sending login", e);
                            reportError("WebSocket register JSON error", e);
                        }
                    }
                } else {
                    // Any other status drops back to CONNECTED, which lets login be called again
                    // and lets listeners see the reply.
                    connectionState = WebSocketConnectionState.CONNECTED;
                }
            }

            // Messages that arrive in any other state, for example during REGISTERING, are dropped
            // here.
            if (connectionState != WebSocketConnectionState.CONNECTED && connectionState != WebSocketConnectionState.REGISTERED)
                return;
            // Listeners are called while the set's lock is held. Adding or removing a listener
            // from inside onMessage changes the set during iteration and ends in the catch below.
            synchronized (listeners) {
                for (MessageListener l : listeners) l.onMessage(json);
            }
        } catch (Exception je) {
            Log.e("WSSignallingManager", "JSON Parsing error: payload : " + payload, je);
            reportError("JSON Parsing error", je);
        }
    }

    /**
     * May run on the library's thread or after a failed connect. It wakes one waiter on lock, if
     * there is one, and leaves the listener calls to the Handler.
     */
    private void onClosed(Exception ex) {
        Log.i("WSSignallingManager", "WebSocket Closed");
        synchronized (lock) {
            closed = true;
            lock.notify();
        }
        handler.post(() -> notifyDisconnected());
    }

    private void notifyDisconnected() {
        // Listeners get onClosed only once per change to CLOSED.
        if (connectionState == WebSocketConnectionState.CLOSED) return;
        connectionState = WebSocketConnectionState.CLOSED;
        synchronized (listeners) {
            for (MessageListener l : listeners) l.onClosed();
        }
    }

    /**
     * Posted after a connect. login does nothing unless the state is still CONNECTED when this
     * runs.
     */
    private void registerStoredUser() {
        if (userId != null) {
            login(userId, imei, password);
        }
    }

    /**
     * Requires CONNECTED; in any other state it only logs. It moves to REGISTERING before sending,
     * so a second call returns early until the server replies, and it replaces the stored
     * credentials. The hash uses whatever nonce the last 401 stored.
     */
    public final void login(final String uid, final String _imei, final String _password) {
        if (connectionState != WebSocketConnectionState.CONNECTED) {
            Log.w("WSSignallingManager", "WebSocket register() in state " + connectionState);
            return;
        }

        connectionState = WebSocketConnectionState.REGISTERING;

        userId = uid;
        imei = _imei;
        password = _password;
        Log.i("WSSignallingManager", "Registering WebSocket for number " + uid);
        // send login command via WS
        JSONObject loginrequest = new JSONObject();
        try {
            loginrequest.put("type", 0);
            loginrequest.put("uid", uid);
            loginrequest.put("pass", md5(nonce + uid + password));
            loginrequest.put("nonce", nonce);
            loginrequest.put("imei", imei);
            // With no socket nothing is sent, yet the state stays REGISTERING until a later event
            // changes it.
            if (socket != null) socket.send(loginrequest.toString(4));
            Log.i("WSSignallingManager", "C->WSS: " + loginrequest.toString(4));
        } catch (Exception e) {
            Log.e("WSSignallingManager", "error sending login", e);
            reportError("WebSocket register JSON error", e);
        }
    }

    /**
     * Queues the message in NEW, CONNECTED, CLOSED and ERROR, sends it at once in REGISTERED, and
     * drops it in CONNECTING and REGISTERING. Queued messages go out only after the next
     * successful login.
     */
    public final void send(JSONObject jsonObject) {
        Log.i("WSSignallingManager", "WS State during sending : " + connectionState);
        switch (connectionState) {
            case NEW:
            case CONNECTED: {
                Log.w("WSSignallingManager", "WS putting to wsSendQueue : " + jsonObject);
                pendingRequests.add(jsonObject);
                break;
            }
            case ERROR:
            case CLOSED:
                Log.e("WSSignallingManager", "WebSocket send() in error or closed state : " + jsonObject);
                pendingRequests.add(jsonObject);
                break;
            case REGISTERED:
                try {
                    // With no socket the message is dropped.
                    if (socket != null) socket.send(jsonObject.toString());
                    Log.i("WSSignallingManager", "C->WSS: " + jsonObject.toString(4));
                } catch (Exception e) {
                    reportError("WebSocket send JSON error", e);
                }
                break;
            default:
                Log.e("WSSignallingManager", "WS Wrong state doing nothing");
                break;
        }
    }

    /**
     * Closes only from REGISTERED, CONNECTED or ERROR, and only with a socket present. REGISTERED
     * is first lowered to CONNECTED so the close condition covers it. Listeners are not told:
     * socket is cleared, so the close callback no longer matches, and any onClosed already posted
     * finds the state CLOSED.
     */
    public static void disconnect() {
        Log.w("WSSignallingManager", "Disconnect WebSocket. State: " + connectionState);
        if (connectionState == WebSocketConnectionState.REGISTERED) {
            connectionState = WebSocketConnectionState.CONNECTED;
        }
        if (socket != null && (connectionState == WebSocketConnectionState.CONNECTED || connectionState == WebSocketConnectionState.ERROR)) {
            socket.close();
            connectionState = WebSocketConnectionState.CLOSED;
            socket = null;
        }
        Log.w("WSSignallingManager", "Disconnecting WebSocket done.");
    }

    /**
     * Logs now and leaves the state change and the listener calls to the Handler.
     */
    private void reportError(String error, Exception e) {
        Log.e("WSSignallingManager", error);
        handler.post(() -> notifyError(error, e));
    }

    private void notifyError(String error, Exception e) {
        // Listeners get onError once per move into ERROR. A later connect leaves ERROR, so errors
        // after it are reported again.
        if (connectionState == WebSocketConnectionState.ERROR) return;
        connectionState = WebSocketConnectionState.ERROR;
        synchronized (listeners) {
            for (MessageListener l : listeners) l.onError();
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or an empty string
     * if hashing fails.
     */
    private static String md5(final String s) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] messageDigest = digest != null ? digest.digest() : new byte[0];

        final StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : messageDigest) {
            // Adding 0x100 and dropping the first digit pads each byte to two digits: 0x0A gives
            // 266, which is "10a" in hex, then "0a".
            String h = Integer.toString((aMessageDigest & 0xFF) + 0x100, 16).substring(1);
            hexString.append(h);
        }
        Log.d("WSSignallingManager", "String after MD5 Conversion: " + hexString.toString());
        return hexString.toString();
    }

    /**
     * All three callbacks are made on the Handler's thread.
     */
    public interface MessageListener {
        void onMessage(JSONObject msg);

        void onClosed();

        void onError();
    }

    /**
     * Hostnames are checked with the platform's default HTTPS hostname verifier.
     */
    private static boolean verifyWithDefaultVerifier(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * NEW is set by the constructor and CONNECTING by connect. CONNECTED is set by a successful
     * connect, by a login reply that is neither 200 nor 401, and briefly by disconnect.
     * REGISTERING is set by login and REGISTERED by status 200. CLOSED comes from a close or
     * disconnect, and ERROR from reportError.
     */
    public enum WebSocketConnectionState {
        NEW, CONNECTING, CONNECTED, REGISTERING, REGISTERED, CLOSED, ERROR
    }
}
