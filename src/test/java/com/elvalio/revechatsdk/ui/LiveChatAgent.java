package com.elvalio.revechatsdk.ui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * The agent's side of the live chat, for ReveChatActivityTest and the start (StartAgent): agent
 * Alice (agent-1) logged in to the live-chat stand-in, keeping what reaches it.
 */
class LiveChatAgent extends WebSocketClient {
    final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
    /** When set, also sees each message as it comes (the start's agent prints them); given before the login, so it sees its answer too. */
    private final Consumer<JsonObject> listener;

    LiveChatAgent(String socketUrl, Consumer<JsonObject> listener) throws Exception {
        super(new URI(socketUrl + "agent"));
        this.listener = listener;
        connectBlocking();
        send("{\"type\":16,\"userType\":2,\"from\":\"agent-1\",\"name\":\"Alice\"}");
    }

    @Override public void onOpen(ServerHandshake handshake) { }
    @Override public void onClose(int code, String reason, boolean remote) { }
    @Override public void onError(Exception e) { }

    @Override
    public void onMessage(String message) {
        JsonObject m = JsonParser.parseString(message).getAsJsonObject();
        received.add(m);
        if (listener != null) listener.accept(m);
    }
}
