/*
 * Routes a parsed JSON object by which marker key it contains. The whole object is deserialised
 * with Gson into the matching message class and passed to that class's processor.
 */
package com.elvalio.revechatsdk.message.processor;

import com.google.gson.Gson;
import com.elvalio.revechatsdk.message.AgentStatusMessage;
import com.elvalio.revechatsdk.message.ChatSessionResponseMessage;
import com.elvalio.revechatsdk.message.ChatTransferMessage;
import com.elvalio.revechatsdk.message.SessionMessage;

import org.json.JSONObject;

public enum IQProcessor {

    INSTANCE;

    public final void processIQ(JSONObject object) {

        Gson gson = new Gson();

        // Keys are checked in this order and only the first match is handled. An object with both
        // chatSession and agentStatus is treated as a session response only, and an object with
        // none of the four keys is dropped.
        if (object.has("chatSession")) {
            ChatSessionResponseMessage msg = gson.fromJson(object.toString(), ChatSessionResponseMessage.class);
            ChatSessionResponseProcessor.INSTANCE.processChatSessionResponse(msg);
        } else if (object.has("session")) {
            SessionMessage msg = gson.fromJson(object.toString(), SessionMessage.class);
            SessionMessageProcessor.INSTANCE.processSessionMessage(msg);
        } else if (object.has("agentStatus")) {
            AgentStatusMessage msg = gson.fromJson(object.toString(), AgentStatusMessage.class);
            AgentStatusMessageProcessor.INSTANCE.processAgentStatusMessage(msg);
        } else if (object.has("chatTransfer")) {
            ChatTransferMessage msg = gson.fromJson(object.toString(), ChatTransferMessage.class);
            ChatTransferMessageProcessor.INSTANCE.processChatTransferMessage(msg);
        }

    }

}
