package com.elvalio.itelmobiledialer.dialer.call;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The other user of the call tests and of the start (StartPeer): a SIP endpoint registered at the
 * switch stand-in from a phone of its own (its device id), with an RTP socket that counts the G.711
 * voice packets the app sends it and can send the app a tone, and one that counts the video packets.
 */
final class SipPeer implements AutoCloseable {
    static final String CRLF = "\r\n";
    final String user;
    final DatagramSocket sip = new DatagramSocket(0);
    final DatagramSocket rtp = new DatagramSocket(0);
    final DatagramSocket video = new DatagramSocket(0);
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile int voicePackets, videoPackets;
    /** When set, also sees each SIP message as it comes (the start's peer prints and answers them). */
    volatile Consumer<String> listener;
    private final String password;
    private final InetSocketAddress switchAddress;
    /** The device id of this phone (not the app's), sent as X-iTelIMEI as the app sends its own. */
    static final String DEVICE_ID = "5e1f0c3a9b7d2468";
    /** Where the tone goes while a call is on, else null. */
    private volatile InetSocketAddress toneTo;

    SipPeer(String user, String password, int switchPort) throws Exception {
        this.user = user;
        this.password = password;
        switchAddress = new InetSocketAddress("127.0.0.1", switchPort);
        Thread sipReader = new Thread(() -> read(sip, true)), rtpReader = new Thread(() -> read(rtp, false)), videoReader = new Thread(() -> read(video, false));
        sipReader.setDaemon(true);
        rtpReader.setDaemon(true);
        videoReader.setDaemon(true);
        sipReader.start();
        rtpReader.start();
        videoReader.start();
    }

    private void read(DatagramSocket socket, boolean signalling) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (signalling) {
                    String message = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                    received.add(message);
                    if (listener != null) listener.accept(message);
                } else if (socket == video) videoPackets++;
                else if ((buffer[0] & 0xC0) == 0x80 && (buffer[1] & 0x7F) == 0) voicePackets++;
            } catch (Exception e) {
                return;
            }
        }
    }

    void send(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        sip.send(new DatagramPacket(data, data.length, switchAddress));
    }

    /** The next message whose first line starts with start, skipping the others. */
    String await(String start) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && message.startsWith(start)) return message;
        }
        throw new AssertionError(user + " got no " + start);
    }

    void register() throws Exception {
        register(600);
    }

    /** Registers for expires seconds (0: the log-in check a phone makes first) and returns the switch's 200 OK. */
    String register(int expires) throws Exception {
        String request = "REGISTER sip:127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + CRLF
                + "From: <sip:" + user + "@127.0.0.1>;tag=" + user + CRLF + "To: <sip:" + user + "@127.0.0.1>" + CRLF
                + "Call-ID: reg" + user + CRLF + "CSeq: %d REGISTER" + CRLF + "Expires: " + expires + CRLF
                + "X-iTelIMEI: " + DEVICE_ID + CRLF + "%s"
                + "Content-Length: 0" + CRLF + CRLF;
        send(String.format(request, 1, ""));
        String challenge = await("SIP/2.0 401");
        String nonce = challenge.substring(challenge.indexOf("nonce=\"") + 7);
        nonce = nonce.substring(0, nonce.indexOf('"'));
        send(String.format(request, 2, "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce
                + "\", response=\"" + md5(nonce + user + password) + "\"" + CRLF));
        return await("SIP/2.0 200");
    }

    /** Sends a 440 Hz tone as G.711 u-law RTP, 20 ms a packet, to the voice address of sdp until stopTone. */
    void sendTone(String sdp) {
        if (!sdp.contains("m=audio ")) return;
        String port = sdp.replaceAll("(?s).*m=audio (\\d+).*", "$1");
        InetSocketAddress to = new InetSocketAddress(sdp.replaceAll("(?s).*c=IN IP4 ([0-9.]+).*", "$1"), Integer.parseInt(port));
        toneTo = to;
        Thread tone = new Thread(() -> {
            byte[] packet = new byte[172];
            packet[0] = (byte) 0x80;
            for (int n = 0; toneTo == to && !rtp.isClosed(); n++) {
                packet[3] = (byte) n;
                packet[2] = (byte) (n >> 8);
                for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (160 * n >> (24 - 8 * i));
                for (int i = 0; i < 160; i++) packet[12 + i] = ulaw((int) (8000 * Math.sin(2 * Math.PI * 440 * (160 * n + i) / 8000)));
                try {
                    rtp.send(new DatagramPacket(packet, packet.length, to));
                    Thread.sleep(20);
                } catch (Exception e) {
                    return;
                }
            }
        }, "SipPeer tone");
        tone.setDaemon(true);
        tone.start();
    }

    void stopTone() {
        toneTo = null;
    }

    /** G.711 u-law of a 16-bit sample. */
    private static byte ulaw(int sample) {
        int sign = sample < 0 ? 0x80 : 0, magnitude = Math.min(Math.abs(sample), 32635) + 0x84, exponent = 7;
        for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        return (byte) ~(sign | exponent << 4 | magnitude >> exponent + 3 & 0x0F);
    }

    /** A response to request: its dialog headers, a To tag and, with sdp, this peer's voice address (and its video's, to an offer of video). */
    void respond(String request, int code, String reason, boolean sdp) throws Exception {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + CRLF);
        for (String line : request.substring(0, request.indexOf(CRLF + CRLF)).split(CRLF)) {
            String lower = line.toLowerCase();
            if (lower.startsWith("via:") || lower.startsWith("from:") || lower.startsWith("call-id:") || lower.startsWith("cseq:"))
                sb.append(line).append(CRLF);
            else if (lower.startsWith("to:")) sb.append(line).append(line.contains("tag=") ? "" : ";tag=peer" + user).append(CRLF);
        }
        String body = sdp ? sdp(request.contains("m=video ")) : "";
        sb.append("Contact: <sip:").append(user).append("@127.0.0.1:").append(sip.getLocalPort()).append('>').append(CRLF)
                .append(sdp ? "Content-Type: application/sdp" + CRLF : "").append("Content-Length: ").append(body.length())
                .append(CRLF).append(CRLF).append(body);
        send(sb.toString());
    }

    /** Calls number; the app's answer comes back through received. */
    String call(String number) throws Exception {
        String body = sdp(false), invite = "INVITE sip:" + number + "@127.0.0.1 SIP/2.0" + CRLF
                + "Via: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + CRLF
                + "From: <sip:" + user + "@127.0.0.1>;tag=from" + user + CRLF + "To: <sip:" + number + "@127.0.0.1>" + CRLF
                + "Call-ID: call" + System.nanoTime() + "@127.0.0.1" + CRLF + "CSeq: 1 INVITE" + CRLF
                + "Contact: <sip:" + user + "@127.0.0.1:" + sip.getLocalPort() + ">" + CRLF
                + "Content-Type: application/sdp" + CRLF + "Content-Length: " + body.length() + CRLF + CRLF + body;
        send(invite);
        return invite;
    }

    /** Writes text to user to as the app's chat does; the body goes out as UTF-8. */
    void message(String to, String text) throws Exception {
        String callId = "im" + System.nanoTime() + "@127.0.0.1", body = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        send("MESSAGE sip:" + to + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + CRLF
                + "From: <sip:" + user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + to + "@127.0.0.1>" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: 1 MESSAGE" + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                + "X-iTelInfo: e2e=0;OCID=" + callId + ";" + CRLF + "Content-Type: text/plain" + CRLF
                + "Content-Length: " + body.length() + CRLF + CRLF + body);
    }

    private String sdp(boolean withVideo) {
        return "v=0" + CRLF + "o=- 1 1 IN IP4 127.0.0.1" + CRLF + "s=peer" + CRLF + "c=IN IP4 127.0.0.1" + CRLF + "t=0 0" + CRLF
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 0 101" + CRLF + "a=rtpmap:0 PCMU/8000" + CRLF + "a=sendrecv" + CRLF
                + (withVideo ? "m=video " + video.getLocalPort() + " RTP/AVP 99" + CRLF + "a=rtpmap:99 H264/90000" + CRLF : "");
    }

    /** Ends the dialog that request opened (its From and To are turned round when the app called). */
    void bye(String request, boolean appCalled) throws Exception {
        inDialog("BYE", 9, request, appCalled);
    }

    /** A request in the dialog of request, which may be an answer too (BYE, CANCEL, or the ACK of an answer to this peer). */
    void inDialog(String method, int cseq, String request, boolean appCalled) throws Exception {
        String from = header(request, "From"), to = header(request, "To");
        if (appCalled) {
            String swap = from;
            from = to + (to.contains("tag=") ? "" : ";tag=peer" + user);
            to = swap;
        }
        String target = to.substring(to.indexOf("sip:") + 4, to.indexOf('@'));
        send(method + " sip:" + target + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + sip.getLocalPort() + CRLF
                + "From: " + from + CRLF + "To: " + to + CRLF + "Call-ID: " + header(request, "Call-ID") + CRLF
                + "CSeq: " + cseq + " " + method + CRLF + "Content-Length: 0" + CRLF + CRLF);
    }

    static String header(String message, String name) {
        for (String line : message.split(CRLF)) {
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void close() {
        sip.close();
        rtp.close();
        video.close();
    }
}
