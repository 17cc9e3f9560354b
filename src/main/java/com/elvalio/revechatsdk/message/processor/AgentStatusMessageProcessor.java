/*
 * Applies an agent-availability reply to shared singleton state and picks the screen to show.
 * processAgentStatusMessage first maps the reply's agentStatus string onto ChatAgent's AgentState.
 * It then maps the status string onto the visitor held in VisitorHolder. Only after both writes
 * does it read them back to set ChatSession's ChatState and call one UIManager method.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.AgentStatusMessage;
import com.elvalio.revechatsdk.state.AgentState;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.state.VisitorState;
import com.elvalio.revechatsdk.ui.UIManager;

public enum AgentStatusMessageProcessor {

    INSTANCE;

    /**
     * Wire values of agentStatus. Matching is exact and case-sensitive, so "Yes" or any other
     * string falls to the default and counts as unavailable.
     */
    public static final String AGENT_STATUS_YES = "yes";
    public static final String AGENT_STATUS_NO = "no";

    /**
     * Wire values of the visitor status field; any other string is treated as idle.
     */
    public static final String VISITOR_STATUS_IDLE = "idle";
    public static final String VISITOR_STATUS_INITIATE = "initiate";
    public static final String VISITOR_STATUS_CHATTING = "chatting";
    public static final String VISITOR_STATUS_QUEUE = "queue";

    /**
     * msg.agentStatus and msg.status must be non-null, because a switch on a null String throws
     * NullPointerException. A null status would leave the agent state updated but the visitor
     * state and the screen unchanged.
     */
    public final void processAgentStatusMessage(AgentStatusMessage msg) {

        System.out.println("received agent status response");

        switch (msg.agentStatus) {
            case AGENT_STATUS_YES:
                ChatAgent.INSTANCE.setAgentState(AgentState.YES);
                break;
            case AGENT_STATUS_NO:
                ChatAgent.INSTANCE.setAgentState(AgentState.NO);
                break;
            default:
                ChatAgent.INSTANCE.setAgentState(AgentState.NO);
                break;
        }

        switch (msg.status) {
            case VISITOR_STATUS_IDLE:
                VisitorHolder.visitor.visitorState = VisitorState.IDLE;
                break;
            case VISITOR_STATUS_INITIATE:
                VisitorHolder.visitor.visitorState = VisitorState.INITIATE;
                break;
            case VISITOR_STATUS_CHATTING:
                VisitorHolder.visitor.visitorState = VisitorState.CHATTING;
                break;
            case VISITOR_STATUS_QUEUE:
                VisitorHolder.visitor.visitorState = VisitorState.QUEUE;
                break;
            // An unrecognised status resets the visitor to IDLE, so the screen choice below starts
            // from a known state.
            default:
                VisitorHolder.visitor.visitorState = VisitorState.IDLE;
        }

        // The screen decision reads the states back from the singletons rather than from msg, so
        // it uses the values the two switches above just stored.
        if (ChatAgent.INSTANCE.getAgentState() == AgentState.YES) {

            System.out.println("processing agent available status");
            System.out.println(VisitorHolder.visitor.visitorState);

            switch (VisitorHolder.visitor.visitorState) {

                case IDLE:
                    ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                    UIManager.INSTANCE.showPreChatForm();
                    break;
                case INITIATE:
                    ChatSession.INSTANCE.setChatState(ChatState.INITIATE);
                    UIManager.INSTANCE.showChatInitiateInterface();
                    break;
                case CHATTING:
                    ChatSession.INSTANCE.setChatState(ChatState.CHATTING);
                    UIManager.INSTANCE.showChattingInterface();
                    break;
                case QUEUE:
                    // A queue number of -1 means no queue position and the chat goes IDLE; any
                    // other number makes it BUSY. For example, queue 3 sets BUSY, stores 3 and
                    // shows the queue interface with 3, while -1 sets IDLE yet still stores -1 and
                    // shows the queue interface with -1.
                    int queue = msg.queue;
                    if (queue == -1)
                        ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                    else
                        ChatSession.INSTANCE.setChatState(ChatState.BUSY);
                    ChatSession.INSTANCE.setQueueNo(queue);
                    UIManager.INSTANCE.showQueueInterface(queue);
                    break;

                case FEEDBACK:
                    ChatSession.INSTANCE.setChatState(ChatState.FEEDBACK);
                    UIManager.INSTANCE.showFeedBackForm();
                    break;

            }

        } else if (ChatAgent.INSTANCE.getAgentState() == AgentState.NO) {

            System.out.println("processing agent not available status");

            // With no agent available, only FEEDBACK keeps its form; CHATTING and every other
            // visitor state end in IDLE with the offline interface.
            switch (VisitorHolder.visitor.visitorState) {
                case CHATTING:
                    ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                    UIManager.INSTANCE.showOfflineInterface();
                    break;

                case FEEDBACK:
                    ChatSession.INSTANCE.setChatState(ChatState.FEEDBACK);
                    UIManager.INSTANCE.showFeedBackForm();
                    break;

                default:
                    ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                    UIManager.INSTANCE.showOfflineInterface();
            }

        }


    }
}
