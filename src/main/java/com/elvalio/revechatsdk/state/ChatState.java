package com.elvalio.revechatsdk.state;

/**
 * Where the visitor's chat with an agent stands.
 */
public enum ChatState {
    IDLE, INITIATE, CHATTING, BUSY, FEEDBACK, END
}
