/*
 * Enum singleton that prints the chat, visitor and agent states to standard output between banner
 * lines.
 */
package com.elvalio.revechatsdk.Utility;

import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;

public enum StateLogger {
    INSTANCE;

    /**
     * Reads VisitorHolder.visitor.visitorState directly, so calling it while visitor is still null
     * throws NullPointerException.
     */
    public final void logCurrentStates() {
        System.out.println("\n************ Current States ****************\n");

        System.out.println("Chat State : " + ChatSession.INSTANCE.getChatState());
        System.out.println("Visitor State : " + VisitorHolder.visitor.visitorState);
        System.out.println("Agent State : " + ChatAgent.INSTANCE.getAgentState());

        System.out.println("\n********************************************\n");
    }
}
