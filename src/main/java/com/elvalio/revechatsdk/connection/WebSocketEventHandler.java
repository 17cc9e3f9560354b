/*
 * Reacts to websocket events. On open it marks the connection CONNECTED, tells the UI and sends
 * the login message. Each text message goes to ResponseProcessor with the stored Context. On close
 * or error it marks the connection DISCONNECTED, logs the visitor out, stops the ping timer and
 * tells the UI, and the DISCONNECTED state lets a later startWebSocketConnection call open a new
 * socket.
 */
package com.elvalio.revechatsdk.connection;

import android.content.Context;

import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.message.LoginMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.processor.ResponseProcessor;
import com.elvalio.revechatsdk.message.sender.MessageSender;
import com.elvalio.revechatsdk.state.LoginState;
import com.elvalio.revechatsdk.ui.UIManager;

import org.json.JSONException;

public final class WebSocketEventHandler implements WebSocketListener {
    Context context;

    public WebSocketEventHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onOpen() {
        String TAG = "WebSocketEventHandler";
        AppLogger.logInfo(TAG, "ws conn opened");

        ConnectionManager.INSTANCE.setCurrentConnectionState(ConnectionState.CONNECTED);
        UIManager.INSTANCE.socketOpen();

        LoginMessage loginMessage = MessageFactory.INSTANCE.createLoginMessage();
        MessageSender.INSTANCE.send(loginMessage);
    }

    @Override
    public void onMessage(String message) {
        try {
            String TAG = "WebSocketEventHandler";
            AppLogger.logInfo(TAG, "onMessage:" + message);
            // A reply that fails JSON parsing is logged and dropped, and the socket stays open.
            ResponseProcessor.INSTANCE.processResponse(context, message);
        } catch (JSONException e) {
            AppLogger.logWarning("WebSocketEventHandler", e);
        }
    }

    @Override
    public void onClose(String message) {
        String TAG = "WebSocketEventHandler";

        AppLogger.logInfo(TAG, "onClose");
        AppLogger.logInfo(TAG, "0 " + message);

        ConnectionManager.INSTANCE.setCurrentConnectionState(ConnectionState.DISCONNECTED);

        // The visitor is marked logged out, so the next open must log in again, which onOpen does.
        VisitorHolder.visitor.loginState = LoginState.LOGGED_OUT;

        ConnectionManager.INSTANCE.shutDownPingTimer();

        UIManager.INSTANCE.socketClosed();
    }

    @Override
    public void onError() {
        String TAG = "WebSocketEventHandler";
        AppLogger.logInfo(TAG, "onError");

        AppLogger.logInfo(TAG, "onError---------------------------my log");

        // Error handling matches onClose step for step, so failed connects and broken sockets
        // leave the same state behind.
        ConnectionManager.INSTANCE.setCurrentConnectionState(ConnectionState.DISCONNECTED);

        VisitorHolder.visitor.loginState = LoginState.LOGGED_OUT;

        ConnectionManager.INSTANCE.shutDownPingTimer();

        UIManager.INSTANCE.socketClosed();
    }
}
