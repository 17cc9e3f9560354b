/*
 * Owns the one websocket connection and its keep-alive timer. startWebSocketConnection builds a
 * WebSocketClient only while the stored state is DISCONNECTED, and callers such as
 * WebSocketEventHandler change that state through setCurrentConnectionState on open, close and
 * error. createPingTimer sends a ping on a single background thread every interval and closes the
 * socket once acks go stale; setLastPingAckTime records each ack.
 */
package com.elvalio.revechatsdk.connection;

import com.elvalio.revechatsdk.Utility.AppLogger;
import com.elvalio.revechatsdk.message.PingMessage;
import com.elvalio.revechatsdk.message.factory.MessageFactory;
import com.elvalio.revechatsdk.message.sender.MessageSender;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public enum ConnectionManager {
    INSTANCE;

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private ScheduledExecutorService pingService;
    private WebSocketClient webSocket;
    /**
     * Zero means no ack has been recorded since the last connection start, which turns off the
     * stale-ack check.
     */
    private long lastPingAckTime = 0L;

    public final void startWebSocketConnection(String url, boolean createNewSocket, WebSocketListener listener) {

        if (connectionState == ConnectionState.DISCONNECTED) {
            // Reset first so that an ack time from an earlier socket cannot close the new one.
            lastPingAckTime = 0L;
            // Any previous socket is closed before its reference is replaced.
            closeWebSocketConnection();
            webSocket = new WebSocketClient(listener);
            webSocket.connect();
        }
    }

    public final WebSocketClient getWebSocketConnection() {
        return webSocket;
    }

    public final void setCurrentConnectionState(final ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public final ConnectionState getCurrentWebSocketConnectionState() {

        return this.connectionState;
    }

    public final void setLastPingAckTime(final long lastPingAckTime) {
        this.lastPingAckTime = lastPingAckTime;
    }

    public final void createPingTimer(final long initialDelayDuration, final TimeUnit initialDelayTimeUnit) {
        // Stops any earlier timer so that repeated calls do not stack ping tasks.
        shutDownPingTimer();
        pingService = Executors.newScheduledThreadPool(1);
        pingService.scheduleAtFixedRate(new Runnable() {
            @Override
            public final void run() {
                AppLogger.logInfo("ConnectionManager", "sending keep alive");

                long currentTime = System.currentTimeMillis();
                PingMessage pingMessage = MessageFactory.INSTANCE.createPingMessage();
                MessageSender.INSTANCE.send(pingMessage);

                AppLogger.logDebug("ConnectionManager", "Ack not received:current time:" + String.valueOf(currentTime));
                AppLogger.logDebug("ConnectionManager", "Ack not received:lastPingAckTime:" + lastPingAckTime);

                // Close the socket when no ack arrived within three intervals
                if (lastPingAckTime > 0L) {
                    // The gap is measured in milliseconds against duration × 3000, so with a
                    // duration of 10 the socket is closed once its last ack is more than 30000 ms
                    // old.
                    if (currentTime - lastPingAckTime > initialDelayDuration * 3L * 1000L) {
                        AppLogger.logDebug("ConnectionManager", "Ack not received");
                        closeWebSocketConnection();
                    }
                }
            }
        }, initialDelayDuration, initialDelayDuration, initialDelayTimeUnit);
    }

    public final void closeWebSocketConnection() {
        if (webSocket != null) {
            AppLogger.logDebug("ConnectionManager", "closing socket");
            try {
                webSocket.close();
            } catch (final Exception e) {
                AppLogger.logWarning("ConnectionManager", e);
            }
        }
    }

    public final void shutDownPingTimer() {
        AppLogger.logDebug("ConnectionManager", "shutDownPingTimer");
        if (pingService != null) {
            pingService.shutdown();
        }
    }
}
