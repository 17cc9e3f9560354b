/*
 * Single no-argument callback that implementers run when an action is triggered.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

public interface ActionCallback {
    void onAction();
}
