/*
 * Callback reporting a busy or free state change for a key.
 */
package com.elvalio.itelmobiledialer.ims.chatHistory;

public interface StatusListener {
    void onChanged(String key, boolean isBusy);
}
