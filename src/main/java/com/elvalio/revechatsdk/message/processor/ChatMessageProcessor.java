/*
 * Hands an incoming agent chat message, together with the caller's Android Context, straight to
 * UIManager to be appended to the chat area.
 */
package com.elvalio.revechatsdk.message.processor;

import android.content.Context;

import com.elvalio.revechatsdk.message.ChatMessage;
import com.elvalio.revechatsdk.ui.UIManager;

public enum ChatMessageProcessor {

    INSTANCE;

    public final void processChatMessage(Context context, ChatMessage msg) {
        System.out.println("processing chat message from agent..");
        UIManager.INSTANCE.appendMessageFromAgentToChatArea(context, msg);


    }
}
