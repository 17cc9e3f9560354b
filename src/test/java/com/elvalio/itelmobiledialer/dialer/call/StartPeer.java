package com.elvalio.itelmobiledialer.dialer.call;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Nonces;

/**
 * The other user of the start (StartApp's "peer" commands): the switch's second account, played
 * from the same prompt through a SipPeer as a phone plays it. It logs in from its own phone (its
 * device id), rings on a call, answers an offer of video with a video line too, sends a tone once a
 * call is answered, takes every other request with 200 OK, acknowledges the answers to its calls
 * and messages as the app's own client does, and prints one line for each request or answer it
 * gets. At the conference server it logs in, joins and leaves a group's conference as a member's
 * phone does, and prints what it gets there too.
 */
public final class StartPeer {
    public static final String HELP = "peer register [user password] | peer message <to> <text> | peer call <to> | peer answer | peer hangup"
            + " | peer conference join|leave";
    private static final String CRLF = SipPeer.CRLF;
    private final int switchPort;
    private final String conferenceUrl;
    private final PrintStream out;
    private volatile SipPeer peer;
    private volatile Conference conference;
    /** The call: its INVITE (the app's or this peer's), whether the app called, whether it was answered. */
    private String invite;
    private boolean appCalled, answered;
    /** The messages whose 200 OK this peer acknowledged: the app resends its 200 OK until the ACK comes, and one is enough. */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();

    public StartPeer(int switchPort, String conferenceUrl, PrintStream out) {
        this.switchPort = switchPort;
        this.conferenceUrl = conferenceUrl;
        this.out = out;
    }

    /** One "peer" line, without its first word; what goes wrong is printed, as the start prints its own failures. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            if (words[0].equals("register") && words.length != 2) {
                register(words.length == 3 ? words[1] : "79001234567", words.length == 3 ? words[2] : "1234");
            } else if (peer == null && !words[0].equals("register")) {
                out.println("(the peer is not registered: peer register)");
            } else if (words[0].equals("message") && words.length == 3) {
                peer.message(words[1], words[2]);
            } else if (words[0].equals("call") && words.length == 2) {
                call(words[1]);
            } else if (words[0].equals("answer")) {
                answer();
            } else if (words[0].equals("hangup")) {
                hangup();
            } else if (words[0].equals("conference") && words.length == 2 && words[1].matches("join|leave")) {
                if (words[1].equals("join")) conference.join();
                else conference.leave();
            } else {
                out.println(HELP);
            }
        } catch (Exception | AssertionError e) {
            out.println("(" + e.getMessage() + ")");
        }
    }

    /**
     * Logs user in (instead of the user before) as a phone does: the log-in check, which takes the
     * account from a phone that had it, then the registration, which it keeps; then at the
     * conference server.
     */
    private void register(String user, String password) throws Exception {
        if (peer != null) peer.close();
        if (conference != null) conference.close();
        peer = null;
        SipPeer next = new SipPeer(user, password, switchPort);
        next.listener = message -> onMessage(next, message);
        int expires;
        try {
            next.register(0);
            expires = Integer.parseInt(SipPeer.header(next.register(600), "Expires"));
        } catch (AssertionError e) {
            next.close();
            throw e;
        }
        synchronized (this) {
            invite = null;
        }
        peer = next;
        out.println("-- peer " + user + " registered");
        conference = new Conference(user, password);
        Thread refresh = new Thread(() -> {
            try {
                // again before the time the switch granted ends
                while (!next.sip.isClosed()) {
                    Thread.sleep(expires * 750L);
                    next.received.clear();
                    next.register();
                }
            } catch (Throwable e) {
                // closed: another registration took over
            }
        }, "StartPeer");
        refresh.setDaemon(true);
        refresh.start();
    }

    private synchronized void call(String number) throws Exception {
        if (invite != null) {
            out.println("(the peer has a call: peer hangup)");
            return;
        }
        invite = peer.call(number);
        appCalled = answered = false;
    }

    private synchronized void answer() throws Exception {
        if (invite == null || !appCalled || answered) {
            out.println("(no call rings at the peer)");
            return;
        }
        peer.respond(invite, 200, "OK", true);
        answered = true;
        peer.voicePackets = peer.videoPackets = 0;
        peer.sendTone(invite);
    }

    /** BYE for an answered call, a decline of one that rings here, CANCEL for the peer's own that rings at the app. */
    private synchronized void hangup() throws Exception {
        if (invite == null) {
            out.println("(the peer has no call)");
            return;
        }
        if (answered) peer.bye(invite, appCalled);
        else if (appCalled) peer.respond(invite, 603, "Decline", false);
        else peer.inDialog("CANCEL", 1, invite, false);
        ended(peer);
    }

    private void ended(SipPeer phone) {
        phone.stopTone();
        if (answered) out.println("-- peer's call ended: " + phone.voicePackets + " voice packets" + (phone.videoPackets > 0 ? " and " + phone.videoPackets + " video packets" : "") + " from the app");
        invite = null;
        answered = false;
    }

    /** On the peer's reader thread: prints the message, then answers it or acknowledges it as a phone does. */
    private synchronized void onMessage(SipPeer from, String message) {
        try {
            out.println("-- peer got: " + describe(message));
            String first = message.substring(0, message.indexOf(CRLF)), callId = SipPeer.header(message, "Call-ID");
            String cseq = SipPeer.header(message, "CSeq"), method = cseq.substring(cseq.indexOf(' ') + 1).trim();
            boolean thisCall = invite != null && callId.equals(SipPeer.header(invite, "Call-ID"));
            if (first.startsWith("SIP/2.0")) {
                int code = Integer.parseInt(first.substring(8, 11));
                if (method.equals("INVITE") && thisCall && !appCalled && code >= 200) {
                    from.inDialog("ACK", Integer.parseInt(cseq.substring(0, cseq.indexOf(' '))), message, false);
                    if (code >= 300) ended(from);
                    else if (!answered) {
                        answered = true;
                        from.voicePackets = from.videoPackets = 0;
                        from.sendTone(message);
                    }
                } else if (method.equals("MESSAGE") && code >= 200 && code < 300 && acked.add(callId)) {
                    from.inDialog("ACK", 1, message, false);
                }
                return;
            }
            switch (first.substring(0, first.indexOf(' '))) {
                case "ACK":
                    return;
                case "INVITE":
                    // a re-INVITE (hold, resume) is taken; a resent INVITE rings on
                    if (thisCall) from.respond(message, answered ? 200 : 180, answered ? "OK" : "Ringing", answered);
                    else if (!SipPeer.header(message, "X-iTelFile").isEmpty()) from.respond(message, 603, "Decline", false);
                    else if (invite != null) from.respond(message, 486, "Busy Here", false);
                    else {
                        invite = message;
                        appCalled = true;
                        answered = false;
                        from.respond(message, 180, "Ringing", false);
                    }
                    return;
                default:
                    from.respond(message, 200, "OK", false);
                    if (thisCall && (first.startsWith("BYE") || first.startsWith("CANCEL"))) ended(from);
            }
        } catch (Exception e) {
            out.println("-- peer: " + e);
        }
    }

    /** One short line: an answer's status and what it answers; a request's method and sender, a message's text. */
    private static String describe(String message) {
        String first = message.substring(0, message.indexOf(CRLF)), cseq = SipPeer.header(message, "CSeq");
        if (first.startsWith("SIP/2.0")) return first + " (" + cseq.substring(cseq.indexOf(' ') + 1).trim() + ")";
        String from = SipPeer.header(message, "From"), status = SipPeer.header(message, "X-Status");
        String line = first.substring(0, first.indexOf(' ')) + " from " + from.replaceAll(".*sip:([^@;>]*).*", "$1");
        if (first.startsWith("MESSAGE")) {
            String body = message.substring(message.indexOf(CRLF + CRLF) + 4);
            body = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim().replaceAll("\\p{Cntrl}", " ");
            return line + ": " + (body.length() > 120 ? body.substring(0, 120) + "..." : body);
        }
        return status.isEmpty() ? line : line + " (" + status + ")";
    }

    /**
     * The peer's phone at the conference server: it logs in (the 401 challenge, then the digest),
     * joins a running conference of its groups (the one it was invited to, if it runs), calls each
     * member in it with an offer as the app's conference screen does, answers the offers of those
     * who join later, and leaves. Each message it gets is printed, a long one cut short.
     */
    private final class Conference extends WebSocketClient {
        private final String uid, password;
        /** The conference the peer was last invited to, the one it is in, and whether a join waits for the running ones. */
        private volatile String invited, joined;
        private volatile boolean joining;
        private volatile int video;

        Conference(String uid, String password) throws Exception {
            super(new URI(conferenceUrl));
            this.uid = uid;
            this.password = password;
            if (!connectBlocking()) throw new IllegalStateException("the conference server is not reached");
            send(message(0, null).toString());
        }

        private JsonObject message(int type, String gid) {
            JsonObject m = new JsonObject();
            m.addProperty("type", type);
            m.addProperty("uid", uid);
            m.addProperty("imei", SipPeer.DEVICE_ID);
            if (type == 0) m.addProperty("nonce", "");
            if (gid != null) m.addProperty("gid", Long.parseLong(gid));
            return m;
        }

        void join() {
            joining = true;
            send(message(202, null).toString());
        }

        void leave() {
            if (joined == null) out.println("(the peer is in no conference)");
            else send(message(204, joined).toString());
            joined = null;
        }

        /** An offer or answer of the peer's connection to member. */
        private void sdp(String member, String kind) {
            JsonObject description = new JsonObject(), body = new JsonObject();
            description.addProperty("type", kind);
            description.addProperty("sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                    + (video == 1 ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : ""));
            body.addProperty("wbRtcMsgType", "sdp");
            body.addProperty("video", video);
            body.addProperty("mic", 1);
            body.add("wbRtcMsg", description);
            JsonObject m = message(250, joined);
            m.addProperty("to", member);
            m.add("body", body);
            send(m.toString());
        }

        @Override
        public void onMessage(String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            int type = m.has("type") ? m.get("type").getAsInt() : -1, reply = m.has("rType") ? m.get("rType").getAsInt() : -1;
            if (reply == 0 && m.get("sts").getAsInt() == 401) {
                String nonce = m.get("nonce").getAsString();
                JsonObject login = message(0, null);
                login.addProperty("nonce", nonce);
                login.addProperty("pass", Nonces.digest(nonce, uid, password));
                send(login.toString());
                return;
            }
            out.println("-- peer got: conference " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            String gid = m.has("gid") ? m.get("gid").getAsString() : null;
            if (type == 201) {
                invited = gid;
                video = m.has("video") ? m.get("video").getAsInt() : 0;
            } else if (reply == 202 && joining) {
                joining = false;
                String running = null;
                for (JsonElement e : m.getAsJsonArray("body"))
                    if (running == null || e.getAsJsonObject().get("gid").getAsString().equals(invited)) running = e.getAsJsonObject().get("gid").getAsString();
                if (running == null) out.println("(no conference of the peer's groups runs)");
                else {
                    JsonObject join = message(203, running);
                    join.addProperty("video", video);
                    send(join.toString());
                }
            } else if (reply == 203 && m.get("sts").getAsInt() == 200) {
                joined = gid;
                for (JsonElement e : m.getAsJsonArray("body"))
                    if (!e.getAsJsonObject().get("mem").getAsString().equals(uid)) sdp(e.getAsJsonObject().get("mem").getAsString(), "offer");
            } else if (type == 250 && gid != null && gid.equals(joined) && m.getAsJsonObject("body").get("wbRtcMsg").toString().contains("\"offer\"")) {
                sdp(m.get("uid").getAsString(), "answer");
            } else if (type == 205 && gid != null && gid.equals(joined)) {
                joined = null;
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
            out.println("-- peer: conference " + e);
        }
    }
}
