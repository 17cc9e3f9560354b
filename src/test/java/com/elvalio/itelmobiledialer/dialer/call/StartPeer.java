package com.elvalio.itelmobiledialer.dialer.call;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The other user of the start (StartApp's "peer" commands): the switch's second account, played
 * from the same prompt through a SipPeer as a phone plays it. It rings on a call, takes every other
 * request with 200 OK, acknowledges the answers to its calls and messages as the app's own client
 * does, and prints one line for each request or answer it gets.
 */
public final class StartPeer {
    public static final String HELP = "peer register [user password] | peer message <to> <text> | peer call <to> | peer answer | peer hangup";
    private static final String CRLF = SipPeer.CRLF;
    private final int switchPort;
    private final PrintStream out;
    private volatile SipPeer peer;
    /** The call: its INVITE (the app's or this peer's), whether the app called, whether it was answered. */
    private String invite;
    private boolean appCalled, answered;
    /** The messages whose 200 OK this peer acknowledged: the app resends its 200 OK until the ACK comes, and one is enough. */
    private final Set<String> acked = ConcurrentHashMap.newKeySet();

    public StartPeer(int switchPort, PrintStream out) {
        this.switchPort = switchPort;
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
            } else {
                out.println(HELP);
            }
        } catch (Exception | AssertionError e) {
            out.println("(" + e.getMessage() + ")");
        }
    }

    /** Registers user at the switch (instead of the user before) and keeps the registration, as a phone does. */
    private void register(String user, String password) throws Exception {
        if (peer != null) peer.close();
        peer = null;
        SipPeer next = new SipPeer(user, password, switchPort);
        next.listener = message -> onMessage(next, message);
        try {
            next.register();
        } catch (AssertionError e) {
            next.close();
            throw e;
        }
        synchronized (this) {
            invite = null;
        }
        peer = next;
        out.println("-- peer " + user + " registered");
        Thread refresh = new Thread(() -> {
            try {
                // the switch grants the peer's registration for 600 s
                while (!next.sip.isClosed()) {
                    Thread.sleep(500000);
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
        peer.voicePackets = 0;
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
        if (answered) out.println("-- peer's call ended: " + phone.voicePackets + " voice packets from the app");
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
                        from.voicePackets = 0;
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
}
