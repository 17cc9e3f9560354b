package com.elvalio.itelmobiledialer.ims.chatWindow.helper;

/**
 * The kind of call a missed-call entry stands for.
 */
public enum CallType {
    AUDIO, VIDEO
}
