/*
 * Wraps one AsyncHttpClient websocket and forwards its events to a WebSocketListener. connect
 * opens a socket at UrlFactory.generateUrl(). When the handshake finishes, it either reports
 * onError or installs the two callback fields, stores the socket and reports onOpen. Incoming text
 * then goes to onMessage, and the end of the socket goes to onClose or onError.
 */
package com.elvalio.revechatsdk.connection;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.UrlFactory;

public final class WebSocketClient {
    private WebSocketListener listener;
    private WebSocket socket;

    public WebSocketClient(final WebSocketListener listener) {
        AppLogger.logDebug("KoushWebSocketClient", "KoushWebSocketClient");

        this.listener = listener;
    }

    // The HTTP client expects http/https schemes for the websocket upgrade request
    void connect() {
        final WebSocketClient client = this;

        AppLogger.logDebug("KoushWebSocketClient", "Connect");

        AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
        String url = UrlFactory.generateUrl();
        httpClient.websocket(new AsyncHttpGet(url.replace("ws://", "http://").replace("wss://", "https://")), "my-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                AppLogger.logDebug("KoushWebSocketClient", "onCompleted");
                if (ex != null) {
                    AppLogger.logError("KoushWebSocketClient", "Exception Message:" + ex.getMessage());
                    AppLogger.logWarning("KoushWebSocketClient", ex);
                    // After a failed handshake the socket stays null, so later send and close
                    // calls do nothing.
                    client.listener.onError();
                    return;
                }
                // The socket is stored before onOpen runs, so a send made from onOpen reaches this
                // socket.
                webSocket.setStringCallback(client.stringCallback);
                webSocket.setClosedCallback(client.completedCallback);

                client.socket = webSocket;

                client.listener.onOpen();
            }
        });
    }

    public void send(String message) {
        AppLogger.logDebug("KoushWebSocketClient", "send:" + message);

        // Before a successful connect, or after a failed one, the message is dropped without
        // notice.
        if (socket != null) {
            socket.send(message);
        }
    }

    void close() {
        AppLogger.logDebug("KoushWebSocketClient", "revechatsdk_close");

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Field initializers run during construction, so both callbacks exist before connect can use
     * them.
     */
    WebSocket.StringCallback stringCallback = new WebSocket.StringCallback() {
        @Override
        public void onStringAvailable(String message) {
            AppLogger.logDebug("KoushWebSocketClient", "onMessage:" + message);
            listener.onMessage(message);
        }
    };
    CompletedCallback completedCallback = new CompletedCallback() {
        @Override
        public void onCompleted(Exception e) {
            AppLogger.logDebug("KoushWebSocketClient", "onCompleted");
            // A close that carries an exception is reported as an error instead of a close, so the
            // listener gets one of the two, never both.
            if (e != null) {
                AppLogger.logWarning("KoushWebSocketClient", e);
                listener.onError();
                return;
            } else {
                listener.onClose("complete");
            }

        }
    };
}
