/*
 * No-argument callback that implementers run when a refresh is requested.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

public interface RefreshCallback {
    void onRefresh();
}
