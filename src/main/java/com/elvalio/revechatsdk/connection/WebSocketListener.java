/*
 * Callbacks a WebSocketClient makes on open, on each text message, on error and on close.
 */
package com.elvalio.revechatsdk.connection;

public interface WebSocketListener {
    void onOpen();

    void onMessage(String message);

    void onError();

    void onClose(String msg);
}
