/*
 * Five visitor stages from IDLE to FEEDBACK, including QUEUE, without END.
 */
package com.elvalio.revechatsdk.state;

public enum VisitorState {
    IDLE, INITIATE, CHATTING, QUEUE, FEEDBACK
}
