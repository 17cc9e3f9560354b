package com.elvalio.revechatsdk.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.PrintStream;

/**
 * The live chat's agent in the start (StartApp's "agent" commands): agent Alice at the live-chat
 * stand-in, played from the same prompt through a LiveChatAgent as the agent's console plays it.
 * It prints one line for each message it gets; it accepts the chat request that came last, and
 * writes to, calls and ends the chat with the visitor it accepted.
 */
public final class StartAgent {
    public static final String HELP = "agent online | agent accept | agent say <text> | agent typing | agent end | agent call [video] | agent hangup";
    private final String socketUrl;
    private final PrintStream out;
    private LiveChatAgent agent;
    /** The visitor whose chat request came last, and the visitor in the chat. */
    private volatile String requester, visitor;
    /** The call with the visitor (its conversation id), whether it was answered; whether the agent's typing notice is on. */
    private volatile String call;
    private volatile boolean answered;
    private boolean typing;

    public StartAgent(String socketUrl, PrintStream out) {
        this.socketUrl = socketUrl;
        this.out = out;
    }

    /** One "agent" line, without its first word; what goes wrong is printed, as the start prints its own failures. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 2);
        try {
            if (words[0].equals("online")) {
                if (agent != null) agent.closeBlocking();
                requester = visitor = call = null;
                typing = false;
                agent = new LiveChatAgent(socketUrl, this::onMessage);
            } else if (agent == null) {
                out.println("(the agent is not online: agent online)");
            } else if (words[0].equals("accept")) {
                if (requester == null) throw new IllegalStateException("no chat request waits for the agent");
                visitor = requester;
                requester = null;
                agent.send(toVisitor(21, "chatSession", "accepted"));
            } else if (visitor == null && words[0].matches("say|typing|end|call")) {
                out.println("(the agent has no chat: agent accept)");
            } else if (words[0].equals("say") && words.length == 2) {
                // the agent's typing notice ends as its message goes, as the agent's console does
                if (typing) agent.send(toVisitor(118, "status", "false"));
                typing = false;
                agent.send(toVisitor(18, "body", words[1]));
            } else if (words[0].equals("typing")) {
                typing = true;
                agent.send(toVisitor(118, "status", "true"));
            } else if (words[0].equals("end")) {
                agent.send(toVisitor(21, "chatSession", "end"));
                visitor = null;
            } else if (words[0].equals("call") && call == null) {
                String type = words.length == 2 && words[1].equals("video") ? "video" : "voice";
                call = "agent-call-" + System.currentTimeMillis();
                answered = false;
                JsonObject offer = new JsonObject();
                offer.addProperty("type", "offer");
                // the call's media; the app's media engine is a stand-in that takes any offer
                offer.addProperty("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + (type.equals("video") ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : ""));
                JsonObject invite = callMessage("invite");
                invite.getAsJsonObject("stanza").addProperty("call_type", type);
                invite.getAsJsonObject("stanza").addProperty("type", "sdp");
                invite.getAsJsonObject("stanza").add("content", offer);
                agent.send(invite.toString());
            } else if (words[0].equals("hangup") && call != null) {
                // bye for an answered call, else the agent cancels its own or rejects the visitor's
                JsonObject end = callMessage(answered ? "bye" : "cancel");
                if (!answered) end.getAsJsonObject("stanza").addProperty("type", "reject");
                agent.send(end.toString());
                call = null;
            } else {
                out.println(words[0].matches("call|hangup") ? "(the agent " + (call == null ? "has no call)" : "has a call: agent hangup)") : HELP);
            }
        } catch (Exception e) {
            out.println("(" + e.getMessage() + ")");
        }
    }

    private String toVisitor(int type, String key, String value) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("to", visitor);
        m.addProperty(key, value);
        return m.toString();
    }

    /** A call message of the call with the visitor; the app answers an invite to the stanza's "from". */
    private JsonObject callMessage(String header) {
        JsonObject stanza = new JsonObject();
        stanza.addProperty("header", header);
        stanza.addProperty("conversation_id", call);
        stanza.addProperty("from", "agent-1");
        JsonObject m = new JsonObject();
        m.addProperty("type", 256);
        m.addProperty("to", visitor);
        m.add("stanza", stanza);
        return m;
    }

    /** On the agent's socket thread: notes a chat request, a chat's or call's end, a call's answer, then prints the message. */
    private void onMessage(JsonObject m) {
        int type = m.get("type").getAsInt();
        String from = text(m, "from"), session = text(m, "chatSession");
        JsonObject stanza = m.has("stanza") && m.get("stanza").isJsonObject() ? m.getAsJsonObject("stanza") : new JsonObject();
        String header = text(stanza, "header");
        if (type == 21 && session.equals("initiate")) requester = from;
        else if (type == 21 && session.equals("end") && from.equals(visitor)) visitor = null;
        else if (type == 256 && header.equals("invite")) {
            call = text(stanza, "conversation_id");
            answered = false;
        } else if (type == 256 && header.equals("200 ok")) answered = true;
        else if (type == 256 && header.matches("bye|cancel")) call = null;
        out.println("-- agent got: " + describe(type, m, stanza));
    }

    /** One short line: what the message is, with its text, file, rating or call header. */
    private static String describe(int type, JsonObject m, JsonObject stanza) {
        switch (type) {
            case 16: return "login " + text(m, "response");
            case 21: return "initiate".equals(text(m, "chatSession")) ? "chat request from " + text(m, "from")
                    : "chat " + text(m, "chatSession") + " by " + text(m, "from");
            case 18: return "message: " + text(m, "body");
            case 777: return "draft: " + text(m, "body");
            case 118: return "true".equals(text(m, "status")) ? "typing" : "typing stopped";
            case 117: return "file: " + text(m.getAsJsonObject("body"), "name");
            case 102: return "rating: " + text(m, "value");
            case 256: return "call " + text(stanza, "header") + (stanza.has("call_type") ? " (" + text(stanza, "call_type") + ")" : "");
            default: return "type " + type + ": " + m;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
