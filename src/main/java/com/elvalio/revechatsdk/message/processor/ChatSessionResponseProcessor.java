/*
 * Turns a chat-session reply into a ChatSession state change and one UIManager call, keyed on the
 * reply's type string. An accepted reply also records the agent's id, name and picture URL in
 * ChatAgent before the UI is told, so the chatting screen can read them. Types not listed below
 * are ignored and change nothing.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.ChatSessionResponseMessage;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.ui.UIManager;

public enum ChatSessionResponseProcessor {

    INSTANCE;

    private static final String TYPE_ACCEPTED = "accepted";
    private static final String TYPE_BUSY = "busy";
    private static final String TYPE_DECLINE = "decline";
    private static final String TYPE_END = "end";
    private static final String TYPE_FEEDBACK = "feedback";

    /**
     * msg.type must be non-null, since switching on a null String throws NullPointerException.
     */
    public final void processChatSessionResponse(ChatSessionResponseMessage msg) {

        System.out.println("received chat session response message");

        switch (msg.type) {

            case TYPE_ACCEPTED:
                ChatSession.INSTANCE.setChatState(ChatState.CHATTING);
                ChatAgent.INSTANCE.setAgentId(msg.agentId);
                ChatAgent.INSTANCE.setAgentName(msg.agentName);
                ChatAgent.INSTANCE.setAgentProfilePictureUrl(msg.agentProfilePictureUrl);
                UIManager.INSTANCE.chatRequestAccepted();
                break;

            case TYPE_DECLINE:
                ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                UIManager.INSTANCE.showChatRequestDeclinedInterface();
                break;

            case TYPE_BUSY:
                // -1 means no queue position, so the state becomes IDLE; any other number gives
                // BUSY. The number is stored and shown either way.
                int queue = msg.queueNo;
                if (queue == -1)
                    ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                else
                    ChatSession.INSTANCE.setChatState(ChatState.BUSY);
                ChatSession.INSTANCE.setQueueNo(queue);
                UIManager.INSTANCE.showQueueInterface(queue);
                break;

            // An ended session and a feedback request are handled alike: both move to FEEDBACK and
            // open the feedback form.
            case TYPE_END:
            case TYPE_FEEDBACK:
                ChatSession.INSTANCE.setChatState(ChatState.FEEDBACK);
                UIManager.INSTANCE.showFeedBackForm();
                break;

        }

    }
}
