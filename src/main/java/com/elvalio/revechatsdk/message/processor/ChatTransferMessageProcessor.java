/*
 * Acts only when a transfer notice says exactly "yes": it switches the session to CHATTING,
 * records the new agent's id (from the message's from field) and name in ChatAgent, and tells the
 * UI which agent took over. Any other value is ignored.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.ChatTransferMessage;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.ui.UIManager;

public enum  ChatTransferMessageProcessor {

    INSTANCE;

    public static final String YES = "yes";

    public final void processChatTransferMessage(ChatTransferMessage msg) {

        System.out.println("processing chat transfer message");

        if(msg.chatTransfer.equals(YES)) {
            ChatSession.INSTANCE.setChatState(ChatState.CHATTING);
            ChatAgent.INSTANCE.setAgentId(msg.from);
            ChatAgent.INSTANCE.setAgentName(msg.name);
            UIManager.INSTANCE.showChatTransferredMessage(msg.name);
        }

    }

}
