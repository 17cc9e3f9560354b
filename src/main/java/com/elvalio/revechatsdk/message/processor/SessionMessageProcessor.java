/*
 * Applies a session status update to ChatSession and ChatAgent and chooses the screen. A "resume"
 * status returns to CHATTING, while "end" and "idle" record their state and show the offline
 * interface. Other statuses are ignored. In each handled case the agent id and name are copied
 * from the message.
 */
package com.elvalio.revechatsdk.message.processor;

import com.elvalio.revechatsdk.chat.ChatAgent;
import com.elvalio.revechatsdk.chat.ChatSession;
import com.elvalio.revechatsdk.message.SessionMessage;
import com.elvalio.revechatsdk.state.ChatState;
import com.elvalio.revechatsdk.ui.FeedbackFormFragment;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.elvalio.revechatsdk.ui.UIManager;
import com.elvalio.revechatsdk.ui.VideoCallFragment;
import com.elvalio.revechatsdk.ui.VoiceCallFragment;

public enum SessionMessageProcessor {

    INSTANCE;

    public final void processSessionMessage(SessionMessage msg) {

        switch(msg.status) {
            case "resume":
                ChatSession.INSTANCE.setChatState(ChatState.CHATTING);
                ChatAgent.INSTANCE.setAgentId(msg.agentId);
                ChatAgent.INSTANCE.setAgentName(msg.agentName);
                // The chat screen is not forced while a voice call, video call or feedback form
                // fragment is current, so resuming leaves those screens in place.
                // ReveChatActivity.instance must be set when this runs.
                if (!(ReveChatActivity.instance.getCurrentFragment() instanceof VoiceCallFragment)
                        && !(ReveChatActivity.instance.getCurrentFragment() instanceof VideoCallFragment)
                        && !(ReveChatActivity.instance.getCurrentFragment() instanceof FeedbackFormFragment)) {
                    UIManager.INSTANCE.showChattingInterface();

                }
                break;

            case "end":
            case "idle":
                // The shared branch still picks the exact state: "idle" gives IDLE and "end" gives
                // END.
                if("idle".equals(msg.status))
                    ChatSession.INSTANCE.setChatState(ChatState.IDLE);
                else if("end".equals(msg.status))
                    ChatSession.INSTANCE.setChatState(ChatState.END);
                ChatAgent.INSTANCE.setAgentId(msg.agentId);
                ChatAgent.INSTANCE.setAgentName(msg.agentName);
                UIManager.INSTANCE.showOfflineInterface();

        }

    }

}
