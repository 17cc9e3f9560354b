/*
 * Callback that hands one String value to its implementer per call.
 */
package com.elvalio.itelmobiledialer.ims.chatWindow.interfaces;

public interface StringCallback {
    void onString(String string);
}
