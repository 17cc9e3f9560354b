/*
 * Receives dialer bus events, either with a single string payload or with a key-value map.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.bridge;

import java.util.HashMap;

public interface DialerServiceListener {
    void onDialerEvent(DialerServiceEvent event, String data);
    void onDialerEventData(DialerServiceEvent event, HashMap<String, String> data);
}
