package com.elvalio.revechatsdk.message.sender;

import com.google.gson.Gson;
import com.elvalio.revechatsdk.connection.ConnectionManager;
import com.elvalio.revechatsdk.connection.WebSocketClient;

/**
 * Writes an outgoing message as JSON on the live-chat socket. With no socket yet the message is
 * dropped, as WebSocketClient drops what comes before the connection.
 */
public enum MessageSender {
    INSTANCE;

    private final Gson gson = new Gson();

    public final void send(Object message) {
        WebSocketClient socket = ConnectionManager.INSTANCE.getWebSocketConnection();
        if (socket != null) {
            socket.send(gson.toJson(message));
        }
    }
}
