/*
 * Turns each datagram on one UDP socket into work, and each outgoing request into text. The
 * receive thread sorts packets by their first byte. Then onSip routes responses by the CSeq method
 * and requests by the method in the request line. Chat and group traffic goes on to
 * MessageProcessor. Calls are found through callNames, which maps each SIP Call-ID to the name its
 * CallSession is kept under. Requests that need resending are handed to
 * InCallRetransmissionThread, keyed by that name or, for BYE and CANCEL, by the Call-ID. A
 * registration thread and a presence-subscription thread run beside the receive thread; start()
 * launches all three and shutdown() stops them.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.Conversation;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.e2eencryption.E2EKeyStore;
import com.elvalio.itelmobiledialer.filetransfer.FileInfo;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiveManager;
import com.elvalio.itelmobiledialer.filetransfer.FileSender;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.ContactSearchTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.jobs.CallRecordUploaderJob;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.CallSessionManager;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteDigest;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.SipStatus;
import com.elvalio.itelmobiledialer.util.ThreadHelper;
import com.elvalio.itelmobiledialer.video.stream.packetizer.VideoPacketizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signalling client. One UDP socket to the switch carries the SIP-like text requests
 * (REGISTER with the nonce digest, INVITE/ACK/BYE/CANCEL, MESSAGE, INFO, UPDATE, REFER, SUBSCRIBE,
 * PUBLISH) and the binary TLV packets (first byte 0) that ContactSearchTask hands on. Chat
 * messages are built and parsed by MessageProcessor; calls keep their state in CallSessionManager.
 * The app has one provider at a time, reached through getInstance(); DialerService creates it.
 */
public final class SIPProvider {

    /**
     * BALANCE_SERVER marks a balance read from the switch's answer to the balance INFO, which is
     * how onResponse passes it to updateBalance.
     */
    public enum BalanceSource {
        BALANCE_SERVER, OTHERS
    }

    /** callForwardingAction of the INFO that is waiting for its answer; 1 is the query. */
    public static final int CALL_FORWARDING_ACTION_QUERY = 1, CALL_FORWARDING_ACTION_ADD_OR_CHANGE = 2,
            CALL_FORWARDING_ACTION_DISABLE = 3;

    /**
     * Ends every header line; a doubled CRLF separates the headers from the body, both in the
     * messages built here and in those that header() and body() parse.
     */
    static final String CRLF = "\r\n";
    private static final Random random = new Random();
    private static SIPProvider instance;

    // Process-wide state that the service and the screens read.
    public static volatile boolean isRegistered, authenticated, isCallActive, callInProgress, isVoiceRunning;
    /**
     * start() resets keepRunning and isStopped; shutdown() sets isStopped, which makes isRunning()
     * false even while running is still true.
     */
    public static volatile boolean enabled = true, keepRunning = true, isStopped;
    /**
     * Process-wide call state: INITIATING while an outgoing call is placed, _200_OK once a call
     * connects, and READY again only when removeCall finds no session left.
     */
    public static volatile CallState callState = CallState.READY;
    public static boolean recordAllCalls, smsSignupRequired;
    /** The address of this device as the switch sees it in Via, Contact and SDP lines. */
    public static volatile String localIp = "127.0.0.1";
    /**
     * Holds the text after "iTelSwitchPlus:Balance:" in the switch's INFO answer, trimmed.
     */
    public static volatile String balance = "";
    /** The account the provider registers with; read from the saved login when empty. */
    public static String sipUsername = "", sipPassword = "";
    public static int voiceGainValue;

    // Settings: the switch address comes from the preferences (DialerPref switch_ip/switch_port,
    // defaults in the resources); the rest are sent by the switch with the REGISTER answer.
    public String SWITCH_IP;
    public int SWITCH_PORT;
    public String imServerInfo;
    public int audioSetting, OUTGOING_FRAME_PER_PACKET = 2, maxConferenceCallParticipants = 5;
    public boolean CALLTHROUGH, mandatoryAutoUpdate, appRTCVideoEnabled;
    public String mandatoryUpdateReason = "", autoUpdateUrl = "";
    public String turnServerIP = "", turnServerUserName = "", turnServerPassword = "";
    public int turnServerPort;
    public int orgVoiceGain, terVoiceGain;
    public byte[] IVR_EXTENSION = new byte[0], SUPPORT_EXTENSION = new byte[0], VOICE_MAIL_EXTENSION = new byte[0];
    public int byteSaver, duplicateOutgoingPacket, useXorRTP, useOneByteSequence, sendDummyBigFrame, enableSocialBypass, rtpHeaderLength;
    public boolean allowIMEISend, useTCPforRTP, randomOutgoingPacket;

    public final DialerService dialerService;
    public final String username;
    private final String password;
    public final Account account;
    /**
     * Both addresses are built once in the constructor; later changes to SWITCH_IP or SWITCH_PORT
     * alter the domain written into messages, not where they are sent.
     */
    public InetSocketAddress serverAddress, smsServerAddress;
    public DatagramSocket sipSocket;
    public int localPort;
    public String imei = "", displayName = "", userAgent = "MobileDialer", sdpSessionName = "MobileDialer";
    /**
     * Drawn once per provider: fromTag is the From tag of every request sent here and the To tag
     * added to responses; callIdPrefix starts the Call-IDs of registration, presence, balance and
     * file offers.
     */
    public String localTag, fromTag, callIdPrefix;
    /**
     * One counter shared by REGISTER, PUBLISH, the self INFO, SUBSCRIBE and SMS MESSAGEs; requests
     * inside a call count with the session's own cseq instead.
     */
    public int cseq = 1, updateCSeq = 1;
    public long lastTypingUpdateTime;
    public boolean gsmCallActive, didEnabled = true;
    public CallSessionManager sessionManager;
    public MessageProcessor messageProcessor;
    public final ContactSearchTask contactSearchTask;
    public final InCallRetransmissionThread retransmissionThread;
    public final RegistrationHandler registrationHandler = new RegistrationHandler();
    public final ChatSender chatSender = new ChatSender();
    /** Peer-to-peer files: this side's offers, and the receivers of files offered to it. */
    public final FileOffer fileSender = new FileOffer();
    private FileReceiveManager fileReceiveManager;
    /** The video sender of the call on screen: the call screen sets it, DialerService stops it. */
    public VideoPacketizer videoHandler;

    // The call-forwarding INFO that waits for its answer, and the answer's fields.
    public String callForwardingCallId;
    /**
     * onResponse matches each INFO answer's Call-ID against callForwardingCallId;
     * callForwardingAction picks which DialerService method gets the result.
     */
    public int callForwardingAction, callForwardingCseq = 1;
    /**
     * Holds the last forwarding answer under "code" (the status number) and "number" (the
     * X-iTelForwarding value as received).
     */
    public HashMap callForwardingResponse = new HashMap();

    /**
     * started blocks a second start(); running keeps the loops of the receive, registration and
     * subscription threads going; registrationPaused stops the periodic REGISTER without stopping
     * its thread.
     */
    private volatile boolean started, running, registrationPaused;
    /**
     * The Expires of the last register(int) call; the registration thread reuses it, or uses 60
     * when it is 0 after an unregister.
     */
    private int registerExpires = 60;
    /**
     * Kept across refreshes so the switch sees one Call-ID for the binding; reRegister clears it
     * so a new one is built from the current localIp.
     */
    private String registerCallId;
    private String presenceStatus = "", presenceNote = "";
    /**
     * The Expires of the REGISTER sent last, so the digest retry asks for the same time and a 200
     * OK without Expires falls back to it.
     */
    private int sentExpires;
    public volatile boolean loginStopped;
    /**
     * The login check's own Call-ID and credentials; onRegisterResponse sends any answer with this
     * Call-ID to onLoginResponse instead of the normal registration path.
     */
    private volatile String loginCallId, loginUser, loginPassword;
    /** SIP Call-ID of each call to the name its session is kept under. */
    private final Map<String, String> callNames = new ConcurrentHashMap<>();
    /**
     * Maps the Call-ID of each presence SUBSCRIBE to the number it asked about; an answer removes
     * its entry whatever its code.
     */
    private final Map<String, String> presenceCallIds = new ConcurrentHashMap<>();
    private Thread receiveThread, subscriberThread;

    /** The account as the call sessions read it. */
    public static final class Account {
        final String userName, host;

        Account(String userName, String host) {
            this.userName = userName;
            this.host = host;
        }

        public String getUserName() {
            return userName;
        }

        public String getHost() {
            return host;
        }
    }

    /**
     * Null until create() has run; each create() replaces the instance that the static helpers
     * read.
     */
    public static SIPProvider getInstance() {
        return instance;
    }

    public static SIPProvider create(DialerService service) {
        instance = new SIPProvider(service);
        return instance;
    }

    private SIPProvider(DialerService service) {
        dialerService = service;
        SharedPreferences prefs = service.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        // DialerPref is read only when sipUsername is empty, so an account set before create()
        // wins over the saved login.
        if (TextUtils.isEmpty(sipUsername)) {
            sipUsername = prefs.getString("username", "");
            sipPassword = prefs.getString("password", "");
        }
        username = sipUsername;
        password = sipPassword;
        SWITCH_IP = prefs.getString("switch_ip", service.getString(R.string.switch_ip));
        // A missing or non-numeric port yields 0, which isSwitchIpIntAndPortInvalid then reports.
        SWITCH_PORT = parseIntOrZero(prefs.getString("switch_port", service.getString(R.string.switch_port)));
        imServerInfo = prefs.getString("im_server", service.getString(R.string.im_server));
        serverAddress = new InetSocketAddress(SWITCH_IP, SWITCH_PORT);
        // The SMS address uses the switch host with sms_server_port, which defaults to the switch
        // port itself.
        smsServerAddress = new InetSocketAddress(SWITCH_IP, parseIntOrZero(prefs.getString("sms_server_port", "" + SWITCH_PORT)));
        displayName = prefs.getString("FULL_NAME", "");
        recordAllCalls = prefs.getBoolean("recording_of_all_calls", false);
        imei = NetworkUtil.getImei(service);
        E2EKeyStore.load(service);
        account = new Account(username, SWITCH_IP);
        // Each provider draws fresh random tags and a fresh Call-ID prefix, so a provider created
        // after a restart does not reuse the previous one's.
        localTag = randomDigits(10);
        fromTag = randomDigits(10);
        callIdPrefix = randomDigits(8);
        // The session manager and message processor come from their getInstance methods with this
        // provider; the retransmission thread is created here but only start() starts it.
        sessionManager = CallSessionManager.getInstance(this);
        messageProcessor = MessageProcessor.getInstance(service, this);
        contactSearchTask = new ContactSearchTask(this);
        retransmissionThread = new InCallRetransmissionThread(this);
    }

    /**
     * Trims first, so " 5060 " gives 5060; null, empty or non-numeric text gives 0 through the
     * caught exception instead of an error.
     */
    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- settings

    public boolean isAppRTCVideoEnabled() {
        return appRTCVideoEnabled;
    }

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }

    /** True when no switch address is set, as after a failed setting. */
    public boolean isSwitchIpIntAndPortInvalid() {
        // SWITCH_PORT is 0 after a port setting that did not parse, so this also catches a bad
        // saved port; anything above 65535 is outside the UDP port range.
        return TextUtils.isEmpty(SWITCH_IP) || SWITCH_PORT <= 0 || SWITCH_PORT > 65535;
    }

    /** Chat goes through the WebSocket IM server when one is set. */
    public boolean isWSIMAvailable() {
        return !TextUtils.isEmpty(imServerInfo);
    }

    /** Reads the settings that the switch sends as "X-iTelSettings: key=value;..." with REGISTER's 200 OK. */
    void applySettings(String settings) {
        // Pairs are split on ";" and then at the first "=", so a value may itself contain "=". A
        // pair with no "=" or an empty key is skipped, and unknown keys are ignored. For example
        // "autoupdate=1;maxconference=8" sets mandatoryAutoUpdate true and
        // maxConferenceCallParticipants to 8.
        if (TextUtils.isEmpty(settings)) return;
        for (String pair : settings.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
            switch (key) {
                case "autoupdate": mandatoryAutoUpdate = value.equals("1"); break;
                case "updateurl": autoUpdateUrl = value; break;
                case "updatereason": mandatoryUpdateReason = value; break;
                case "turn": {
                    // Limit -1 keeps empty fields, so "host,3478,,pw" sets the host, port 3478, an
                    // empty user name and the password; fields that are absent leave their old
                    // values.
                    String[] t = value.split(",", -1);
                    turnServerIP = t[0];
                    if (t.length > 1) turnServerPort = parseIntOrZero(t[1]);
                    if (t.length > 2) turnServerUserName = t[2];
                    if (t.length > 3) turnServerPassword = t[3];
                    break;
                }
                case "ivr": IVR_EXTENSION = value.getBytes(); break;
                case "support": SUPPORT_EXTENSION = value.getBytes(); break;
                case "voicemail": VOICE_MAIL_EXTENSION = value.getBytes(); break;
                // A value that does not parse sets the limit to 0 rather than keeping the default
                // 5.
                case "maxconference": maxConferenceCallParticipants = parseIntOrZero(value); break;
                case "callthrough": CALLTHROUGH = value.equals("1"); break;
                case "apprtc": appRTCVideoEnabled = value.equals("1"); break;
                default: break;
            }
        }
    }

    // ---------------------------------------------------------------- helpers for building messages

    static String randomDigits(int count) {
        // Each character is '0' plus a random value from 0 to 9, so a count of 8 gives eight
        // decimal digits, leading zeros included.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    /** Appends the switch host:port, the domain of every SIP URI the app writes. */
    public static void appendServerDomain(ByteArray target) {
        // Read once, so both fields come from the same provider even if create() replaces it
        // meanwhile; nothing is appended before any provider exists.
        SIPProvider provider = instance;
        if (provider == null) return;
        target.append(provider.SWITCH_IP).append(":").append(provider.SWITCH_PORT);
    }

    /** Appends eight random digits, which keep branches, tags and Call-IDs unique. */
    public static void appendRandomDigits(ByteArray target) {
        target.append(randomDigits(8));
    }

    /** The switch's digest: hex MD5 of nonce, user and password. */
    public static String digest(String nonce, String user, String password) {
        // The three strings are joined with no separator before hashing, so nonce "n1", user "100"
        // and password "pw" hash the text "n1100pw".
        ByteArray out = new ByteArray(40);
        ByteDigest.digest(out, new ByteArray(nonce + user + password));
        return out.toString();
    }

    /** The value of the first header line "name: value", or "" when there is none. */
    static String header(String message, String name) {
        // Only the part before the blank line is searched, so body text that looks like a header
        // is never returned.
        int end = message.indexOf(CRLF + CRLF);
        String head = end < 0 ? message : message.substring(0, end);
        // The key starts with CRLF and ends with the colon, matched on a lowercased copy. The
        // status or request line therefore never matches, "to" does not match "Topic:" or "X-To:",
        // and case is ignored. For example "\r\nCall-ID: 42@host\r\n" gives "42@host".
        String lower = head.toLowerCase(), key = CRLF + name.toLowerCase() + ":";
        int at = lower.indexOf(key);
        if (at < 0) return "";
        int start = at + key.length(), stop = head.indexOf(CRLF, start);
        return head.substring(start, stop < 0 ? head.length() : stop).trim();
    }

    /** The value of ";name=" or "name=" inside a header value, without quotes. */
    static String param(String value, String name) {
        // A match preceded by a letter or digit belongs to a longer name and is skipped, so asking
        // for "tag" ignores "xtag="; a match at index 0 is taken as it is.
        int at = value.indexOf(name + "=");
        while (at > 0 && Character.isLetterOrDigit(value.charAt(at - 1))) at = value.indexOf(name + "=", at + 1);
        if (at < 0) return "";
        int start = at + name.length() + 1, stop = start;
        // A quoted value runs to the closing quote, so realm="a b" gives "a b"; an unclosed quote
        // runs to the end of the value.
        if (start < value.length() && value.charAt(start) == '"') {
            stop = value.indexOf('"', start + 1);
            return value.substring(start + 1, stop < 0 ? value.length() : stop);
        }
        while (stop < value.length() && ";, >".indexOf(value.charAt(stop)) < 0) stop++;
        // An unquoted value stops at ';', ',', a space or '>', so "<sip:100@host>;tag=5521" with
        // name "tag" gives "5521".
        return value.substring(start, stop);
    }

    /** The user part of the first sip: URI in a request line or header. */
    static String sipUser(String value) {
        // For "\"x\" <sip:1001@host:5060>;tag=9" this gives "1001", since the user part ends at
        // '@', '>', ';', ':' or a space; "" comes back when there is no "sip:".
        int at = value.indexOf("sip:");
        if (at < 0) return "";
        int start = at + 4, stop = start;
        while (stop < value.length() && "@>;: ".indexOf(value.charAt(stop)) < 0) stop++;
        return value.substring(start, stop);
    }

    static String body(String message) {
        // at + 4 skips the two CRLFs of the blank line.
        int at = message.indexOf(CRLF + CRLF);
        if (at < 0) return "";
        String body = message.substring(at + 4);
        String lengthHeader = header(message, "Content-Length");
        // Without Content-Length the length is -1 and the whole rest is the body. A length larger
        // than what arrived also keeps the whole rest. A value that does not parse counts as 0 and
        // gives "".
        int length = lengthHeader.isEmpty() ? -1 : parseIntOrZero(lengthHeader);
        return length >= 0 && length <= body.length() ? body.substring(0, length) : body;
    }

    private String via(String branch) {
        // rport asks the switch to answer to the port the request really came from; each request
        // passes its own branch.
        return "Via: SIP/2.0/UDP " + localIp + ":" + localPort + ";rport;branch=" + branch + CRLF;
    }

    private String domain() {
        return SWITCH_IP + ":" + SWITCH_PORT;
    }

    private String contact() {
        return "Contact: <sip:" + username + "@" + localIp + ":" + localPort + ">" + CRLF;
    }

    // ---------------------------------------------------------------- start, stop, sending

    public void start() {
        // A second call is ignored; after a failed socket setup started stays false, so start()
        // may be tried again.
        if (started) return;
        try {
            sipSocket = new DatagramSocket();
            localPort = sipSocket.getLocalPort();
            // Connecting a UDP socket sends nothing; it only makes the system choose a route,
            // whose local address is then read before the probe socket is closed.
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(serverAddress);
                String address = probe.getLocalAddress().getHostAddress();
                if (!address.equals("0.0.0.0")) localIp = address;
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "no socket", e);
            if (sipSocket != null) sipSocket.close();
            return;
        }
        // The flags are set before the threads start, because each thread's loop checks running on
        // entry.
        started = running = true;
        isStopped = false;
        keepRunning = true;
        receiveThread = new Thread(this::receiveLoop, "SIPProvider");
        receiveThread.setDaemon(true);
        receiveThread.start();
        retransmissionThread.start();
        registrationHandler.start();
        subscriberThread = new Thread(this::subscribeContacts, "SubscribeThread");
        subscriberThread.setDaemon(true);
        subscriberThread.start();
        messageProcessor.ensureProcessorRunning();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running && !isStopped;
    }

    /** Stops everything; unregister first when asked, so the switch drops this binding at once. */
    public void shutdown(boolean unregister) {
        // The unregister REGISTER (Expires 0) goes out while the socket is still open; its answer
        // is not waited for.
        if (unregister && isRegistered) register(0);
        running = false;
        isStopped = true;
        isRegistered = authenticated = false;
        registrationHandler.stopHandler();
        retransmissionThread.shutdown();
        if (subscriberThread != null) subscriberThread.interrupt();
        // The keys are copied first because removeCall removes each session from that same map.
        for (String name : new ArrayList<>(sessionManager.sessions.keySet())) removeCall(name);
        // Closing the socket makes the blocked receive in receiveLoop throw; running is already
        // false, so the loop ends without logging.
        if (sipSocket != null) sipSocket.close();
        setRegistrationState(0);
    }

    public void disconnect() {
        shutdown(true);
    }

    public void setEnabled(boolean on) {
        enabled = on;
        // Turning off only pauses the periodic REGISTER; turning on also wakes the registration
        // thread so it registers at once.
        if (!on) pauseRegistration();
        else resumeRegistration();
    }

    public void sendPacket(DatagramPacket packet) {
        try {
            // A send is skipped when the socket is missing or closed, and send errors are only
            // logged, so callers never see a failure.
            if (sipSocket != null && !sipSocket.isClosed()) sipSocket.send(packet);
        } catch (Exception e) {
            Log.w("SIPProvider", "send failed: " + e);
        }
    }

    /** Sends a text message to the switch. */
    public void sendPacket(ByteArray message) {
        // Goes to the switch's main address; sendMessage(SocketAddress, ...) is the variant for
        // any other destination.
        byte[] bytes = message.getBytes();
        sendPacket(new DatagramPacket(bytes, bytes.length, serverAddress));
    }

    public void sendMessage(SocketAddress address, ByteArray message) {
        byte[] bytes = message.getBytes();
        sendPacket(new DatagramPacket(bytes, bytes.length, address));
    }

    private void sendText(String message) {
        // Outgoing text is encoded as UTF-8, while onSip reads incoming text as ISO-8859-1.
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        sendPacket(new DatagramPacket(bytes, bytes.length, serverAddress));
    }

    private void receiveLoop() {
        // 65535 bytes covers the largest UDP payload, so no datagram is cut short.
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                sipSocket.receive(packet);
                // Each packet gets its own array of exactly its length, so the next receive into
                // the shared buffer cannot change data a handler keeps, as onInviteResponse does
                // with remoteTag.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, data, 0, data.length);
                if (data.length == 0) continue;
                // Text requests and responses begin with a letter, so a leading 0 cannot be taken
                // for SIP.
                if (data[0] == 0) contactSearchTask.onPacket(data);
                else onSip(data);
            } catch (Exception e) {
                // Errors while the loop runs are logged and receiving goes on.
                if (running) Log.w("SIPProvider", "receive: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- registration

    public void register() {
        register(registerExpires);
    }

    /** Sends REGISTER; the switch challenges it with a nonce and the answer carries the digest. */
    public void register(int expires) {
        // Without an account nothing is sent and the registration state is left alone.
        if (username.isEmpty()) return;
        // Remembered so the registration thread refreshes with the same Expires.
        registerExpires = expires;
        setRegistrationState(1);
        // Created once and reused by every refresh.
        if (registerCallId == null) registerCallId = callIdPrefix + randomDigits(8) + "@" + localIp;
        sendRegister(username, registerCallId, expires, null);
    }

    /** Registers anew from the current address (after the network changed). */
    public void reRegister(int expires) {
        // Clearing the Call-ID makes register() build a new one from the current localIp.
        registerCallId = null;
        register(expires);
        // Set after register() has used expires, so a one-off value such as 0 does not carry into
        // the thread's later refreshes, which then use 60.
        registerExpires = 60;
    }

    private void sendRegister(String user, String callId, int expires, String authorization) {
        // Recorded so answerChallenge repeats the same Expires and a 200 OK without Expires can
        // fall back to it.
        sentExpires = expires;
        String d = domain();
        StringBuilder sb = new StringBuilder();
        sb.append("REGISTER sip:").append(d).append(" SIP/2.0").append(CRLF);
        sb.append(via("z9hG4bK" + randomDigits(10)));
        sb.append("From: \"").append(displayName).append("\" <sip:").append(user).append("@").append(d).append(">;tag=").append(fromTag).append(CRLF);
        sb.append("To: <sip:").append(user).append("@").append(d).append(">").append(CRLF);
        sb.append("Call-ID: ").append(callId).append(CRLF);
        sb.append("CSeq: ").append(cseq++).append(" REGISTER").append(CRLF);
        sb.append("Contact: <sip:").append(user).append("@").append(localIp).append(":").append(localPort).append(">").append(CRLF);
        sb.append("Expires: ").append(expires).append(CRLF);
        sb.append("Max-Forwards: 70").append(CRLF);
        sb.append("User-Agent: ").append(userAgent).append(CRLF);
        sb.append("X-iTelIMEI: ").append(imei).append(CRLF);
        // The push token (saved by FCMRegistrationIntentService) lets the server wake the app.
        String pushToken = dialerService.getGcmRegistrationId();
        if (!pushToken.isEmpty()) sb.append("X-iTelPushToken: ").append(pushToken).append(CRLF);
        // The E2E key line appears only once E2EKeyStore holds a key; the constructor loads the
        // store before any REGISTER is sent.
        if (E2EKeyStore.encryptKey != null)
            sb.append("X-iTelE2EKey: ").append(E2EKeyStore.encryptKey).append(";seed=").append(E2EKeyStore.secretKey).append(CRLF);
        // Only the digest retry passes an Authorization line; it must come before Content-Length
        // and the blank line that close the headers.
        if (authorization != null) sb.append(authorization);
        sb.append("Content-Length: 0").append(CRLF).append(CRLF);
        sendText(sb.toString());
    }

    /** Answers the switch's nonce challenge to a REGISTER with the digest of user and password. */
    private void answerChallenge(String message, int code, String user, String password, int expires) {
        // A 401 carries the challenge in WWW-Authenticate and a 407 in Proxy-Authenticate; nonce
        // and realm are read the same way from either.
        String challenge = header(message, code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
        String nonce = param(challenge, "nonce"), realm = param(challenge, "realm");
        // Reusing the challenged request's Call-ID lets onRegisterResponse keep answers to the
        // login check apart from the normal registration.
        sendRegister(user, header(message, "Call-ID"), expires,
                "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", uri=\"sip:" + domain() + "\", response=\"" + digest(nonce, user, password) + "\"" + CRLF);
    }

    private void onRegisterResponse(int code, String message) {
        // loginCallId is null until a login runs, and header() never returns null, so before that
        // every answer takes the normal path.
        if (header(message, "Call-ID").equals(loginCallId)) {
            onLoginResponse(code, message);
        } else if (code == 401 || code == 407) {
            // The same Expires as the challenged REGISTER is asked for again, this time with the
            // digest.
            answerChallenge(message, code, username, password, sentExpires);
        } else if (code == 200) {
            String granted = header(message, "Expires");
            // The switch's Expires wins; without it the requested value is used.
            int expires = granted.isEmpty() ? sentExpires : parseIntOrZero(granted);
            // Refreshes at three quarters of the granted time, at least 5 s: 60 s gives 45000 ms,
            // and 4 s gives max(5, 3) = 5000 ms. Only a positive grant changes the interval.
            if (expires > 0) registrationHandler.interval = Math.max(5, expires * 3 / 4) * 1000L;
            applySettings(header(message, "X-iTelSettings"));
            boolean wasRegistered = isRegistered;
            // A 200 OK to Expires 0 is an unregister, so it clears the flags just like a failure.
            isRegistered = authenticated = expires > 0;
            setRegistrationState(isRegistered ? 1 : 0);
            dialerService.onRegistrationChanged(isRegistered);
            dialerService.showRegistrationStatus(dialerService.getStatusText(isRegistered ? 3 : 2));
            // Only the change from unregistered to registered asks for the balance and wakes the
            // message processor, so periodic refreshes do not repeat them.
            if (isRegistered && !wasRegistered) {
                requestBalance();
                messageProcessor.wakeProcessor();
            }
        } else if (code >= 300) {
            // Any final answer from 300 up ends the registration; 403 gets its own status text,
            // and DialerService sees the code and message. Provisional answers and 2xx other than
            // 200 match no branch and change nothing.
            isRegistered = authenticated = false;
            setRegistrationState(0);
            dialerService.onRegistrationChanged(false);
            dialerService.showRegistrationStatus(dialerService.getStatusText(code == 403 ? 7 : 2));
            dialerService.handleSipError(code, message);
        }
    }

    /**
     * Checks the login screen's user and password (DialerPref username and TEMP_PIN) with a
     * REGISTER that binds nothing (Expires 0); the answer goes to sendSignupStatus. Tries three
     * times, 3 s apart, unless loginStopped is set.
     */
    public final Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            login();
        }
    };

    private void login() {
        SharedPreferences prefs = dialerService.getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
        loginUser = prefs.getString("username", "");
        loginPassword = prefs.getString("TEMP_PIN", "");
        loginCallId = callIdPrefix + randomDigits(8) + "@" + localIp;
        // Each try resends with the same Call-ID, Expires 0 and no credentials; onLoginResponse
        // answers the switch's challenge, and the loop stops early once an answer sets
        // loginStopped.
        for (int i = 0; i < 3 && !loginStopped; i++) {
            sendRegister(loginUser, loginCallId, 0, null);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // An interrupted login returns without reporting any status.
                return;
            }
        }
        // Three tries without a final answer report failure, and setting loginStopped first makes
        // a late answer be ignored.
        if (!loginStopped) {
            loginStopped = true;
            dialerService.sendSignupStatus("failed");
        }
    }

    private void onLoginResponse(int code, String message) {
        // The challenge is answered with the login screen's credentials and Expires 0, so the
        // check binds nothing.
        if (code == 401 || code == 407) {
            answerChallenge(message, code, loginUser, loginPassword, 0);
        } else if (code >= 200 && !loginStopped) {
            loginStopped = true;
            // the next provider registers with the account that logged in
            if (code < 300) sipUsername = "";
            dialerService.sendSignupStatus(code < 300 ? "success" : "failed");
        }
    }

    public void setRegistrationState(int state) {
        // register() sets 1 before any answer, a 200 sets 1 or 0, and failures and shutdown set 0.
        SipStatus.registrationState = state;
    }

    public void pauseRegistration() {
        registrationPaused = true;
    }

    public boolean isRegistrationPaused() {
        return registrationPaused;
    }

    public boolean canResumeRegistration() {
        // Resuming applies only while paused and while the provider both runs and is enabled.
        return registrationPaused && enabled && running;
    }

    public void resumeRegistration() {
        registrationPaused = false;
        // Waking the thread makes it register at once instead of after its current wait.
        registrationHandler.restart();
    }

    /** Drops the requests still being retransmitted. */
    public void stopTimers() {
        retransmissionThread.clear();
    }

    /** Keeps the registration fresh: registers at start, then again before it expires. */
    public final class RegistrationHandler extends Thread {
        /**
         * Milliseconds between refreshes while registered, set from the granted Expires by
         * onRegisterResponse.
         */
        volatile long interval = 45000;
        private volatile boolean active = true;

        RegistrationHandler() {
            super("Registration");
            setDaemon(true);
        }

        /** Registers again now. */
        public void restart() {
            // Synchronized on the thread object because run() waits on that same monitor, and
            // notifyAll requires holding it.
            synchronized (this) {
                notifyAll();
            }
        }

        void stopHandler() {
            // active ends the loop, and the interrupt cuts a wait short, which returns from run().
            active = false;
            interrupt();
        }

        @Override
        public void run() {
            while (active && running) {
                // After register(0) registerExpires is 0, so the thread registers for 60 s instead
                // of repeating the unregister. While paused or disabled the loop still wakes on
                // schedule but sends nothing.
                if (!registrationPaused && enabled) register(registerExpires > 0 ? registerExpires : 60);
                try {
                    synchronized (this) {
                        // Unregistered, it tries again sooner.
                        wait(isRegistered ? interval : 5000);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- presence and balance

    /** Publishes this user's presence to the switch, which tells those who subscribe. */
    public void publishPresence(String status, String note) {
        // The values are stored even while unregistered, when nothing is sent.
        presenceStatus = status == null ? "" : status;
        presenceNote = note == null ? "" : note;
        if (!isRegistered) return;
        String d = domain();
        // Each PUBLISH gets a new Call-ID and branch; the state travels in X-Presence as
        // "status;note".
        sendText("PUBLISH sip:" + username + "@" + d + " SIP/2.0" + CRLF + via("z9hG4bK" + randomDigits(10))
                + "From: <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF
                + "To: <sip:" + username + "@" + d + ">" + CRLF
                + "Call-ID: " + callIdPrefix + randomDigits(8) + "@" + localIp + CRLF
                + "CSeq: " + cseq++ + " PUBLISH" + CRLF + "Event: presence" + CRLF
                + "X-Presence: " + presenceStatus + ";" + presenceNote + CRLF
                + "X-iTelIMEI: " + imei + CRLF + "Content-Length: 0" + CRLF + CRLF);
    }

    /** Asks the switch for the balance with an INFO to the user's own address. */
    public void requestBalance() {
        // The answer is matched by its body, not its Call-ID: onResponse reads the text after
        // "iTelSwitchPlus:Balance:".
        sendText(selfInfo(callIdPrefix + randomDigits(8) + "@" + localIp, "iTelSwitchPlus:Balance"));
    }

    private String selfInfo(String callId, String body) {
        String d = domain();
        // Content-Length counts characters, which equals bytes for the ASCII body requestBalance
        // passes. The From tag is "111" plus eight random digits, not fromTag.
        return "INFO sip:" + username + "@" + d + " SIP/2.0" + CRLF + via("z9hG4bKPj" + randomDigits(10))
                + "Max-Forwards: 70" + CRLF
                + "From: <sip:" + username + "@" + d + ">;tag=111" + randomDigits(8) + CRLF
                + "To: <sip:" + username + "@" + d + ">" + CRLF
                + "Call-ID: " + callId + CRLF + "CSeq: " + cseq++ + " INFO" + CRLF
                + "X-iTelIMEI: " + imei + CRLF + "Content-Type: text/plain" + CRLF
                + "Content-Length: " + body.length() + CRLF + CRLF + body;
    }

    // ---------------------------------------------------------------- incoming text

    void onSip(byte[] data) {
        // ISO-8859-1 maps each byte to one character, so character offsets into message equal byte
        // offsets into data.
        String message = new String(data, StandardCharsets.ISO_8859_1);
        int eol = message.indexOf(CRLF);
        // A datagram without any CRLF is dropped.
        if (eol < 0) return;
        String first = message.substring(0, eol);
        try {
            if (first.startsWith("SIP/2.0")) {
                // For "SIP/2.0 404 Not Found", characters 8 to 10 give "404"; a line too short for
                // a code gives 0.
                int code = parseIntOrZero(first.substring(8, Math.min(first.length(), 11)));
                onResponse(code, message, data);
            } else {
                // The method is the text before the first space; a line without a space throws,
                // and the catch below logs it.
                onRequest(first.substring(0, first.indexOf(' ')), first, message, data);
            }
        } catch (Exception e) {
            Log.e("SIPProvider", "cannot handle " + first, e);
        }
    }

    private static int cseqNumber(String message) {
        String cseq = header(message, "CSeq");
        int space = cseq.indexOf(' ');
        // "12 INVITE" gives 12; a missing header gives 0.
        return parseIntOrZero(space < 0 ? cseq : cseq.substring(0, space));
    }

    private static String cseqMethod(String message) {
        String cseq = header(message, "CSeq");
        // With no space, indexOf gives -1, so the whole value is taken as the method.
        return cseq.substring(cseq.indexOf(' ') + 1).trim();
    }

    /**
     * Answers to registration, calls, presence, balance, rate and forwarding are handled here;
     * answers to what MessageProcessor queued go to it, and any other answer is dropped.
     */
    private void onResponse(int code, String message, byte[] data) {
        // The session is found through callNames; answers for Call-IDs that no call uses get null.
        String method = cseqMethod(message), callId = header(message, "Call-ID");
        CallSession session = findSession(callId);
        String name = session == null ? null : session.uriBuffer.toString();
        switch (method) {
            case "REGISTER":
                onRegisterResponse(code, message);
                return;
            case "INVITE":
                if (session != null) onInviteResponse(code, message, data, session);
                return;
            case "BYE":
            case "CANCEL":
            case "PUBLISH":
                // Only final answers stop the resending; BYE and CANCEL are kept under the
                // Call-ID, so that is the key removed.
                if (code >= 200) retransmissionThread.remove(callId);
                return;
            case "ACK":
                // nothing answers an ACK; a switch that does is ignored
                return;
            case "SUBSCRIBE":
                // The entry is removed on any answer, and only 200 marks the number as a
                // subscriber; a SUBSCRIBE answer not found here belongs to a group and goes on to
                // MessageProcessor.
                String number = presenceCallIds.remove(callId);
                if (number != null) {
                    if (code == 200) dialerService.addSubscriber(number);
                    return;
                }
                break;
            case "INFO":
                String content = body(message);
                // The forwarding INFO is matched by Call-ID; provisional answers to it are
                // ignored.
                if (callId.equals(callForwardingCallId)) {
                    if (code >= 200) onCallForwardingResponse(code, message);
                    return;
                } else if (content.startsWith("iTelSwitchPlus:Balance:")) {
                    // 23 is the length of "iTelSwitchPlus:Balance:": 15 characters for
                    // "iTelSwitchPlus:" plus 8 for "Balance:".
                    balance = content.substring(23).trim();
                    dialerService.updateBalance(balance, BalanceSource.BALANCE_SERVER);
                    return;
                } else if (content.startsWith("iTelSwitchPlus:Rate:")) {
                    // 20 is the length of "iTelSwitchPlus:Rate:".
                    dialerService.sendRateDuration(content.substring(20).trim());
                    return;
                }
                // fall through: an INFO or UPDATE within a call
            case "UPDATE":
            case "REFER":
                if (session != null) {
                    // An answer to a request within a call stops its resending. The exception is a
                    // name whose pending entry is the 200 OK to an incoming INVITE, which only the
                    // caller's ACK stops.
                    if (code >= 200 && retransmissionThread.stateOf(name) != InCallRetransmissionThread.State.OK)
                        retransmissionThread.remove(name);
                    return;
                }
                break;
            case "MESSAGE":
                // An SMS MESSAGE uses its chat id as Call-ID. A 2xx answer is stored as delivered
                // (200), anything from 300 up as 404, together with the group flag saved when it
                // was sent.
                if (code >= 200 && chatSender.pending.containsKey(callId)) {
                    setMessageDelivery(callId, (short) (code < 300 ? 200 : 404), chatSender.pending.remove(callId));
                    return;
                }
                break;
            default:
                break;
        }
        // What reaches here goes to MessageProcessor only when it queued a message under this
        // Call-ID; anything else is dropped.
        if (!MessageProcessor.messageQueue.containsKey(callId)) return;
        // Below 200 maps to trying, 200 to 299 to received, and anything higher to not found.
        MessageType type = code < 200 ? MessageType.IM_100_TRYING : code < 300 ? MessageType.IM_200_OK_RECV : MessageType.IM_404_NOT_FOUND;
        messageProcessor.handleReceivedSip(new ByteArray(data, 0, data.length), cseqNumber(message), type, null);
    }

    private void onRequest(String method, String first, String message, byte[] data) {
        String callId = header(message, "Call-ID");
        CallSession session = findSession(callId);
        switch (method) {
            case "INVITE":
                // With no session, an INVITE is a file offer when it has X-iTelFile and a new call
                // otherwise. With a connected session it is a re-INVITE. Any other INVITE for a
                // known call, such as a resent one while ringing, gets 180 again.
                if (session == null && !header(message, "X-iTelFile").isEmpty()) onFileOffer(callId, message);
                else if (session == null) onIncomingCall(callId, message);
                else if (session.currentState == CallState._200_OK) onReinvite(session, message);
                else respond(message, 180, "Ringing", null, null);
                return;
            case "ACK":
                if (session != null) {
                    // The caller's ACK ends the resending of this side's 200 OK.
                    retransmissionThread.remove(session.uriBuffer.toString());
                    return;
                }
                // An ACK with no call goes on to MessageProcessor as a chat ACK.
                break;
            case "BYE":
            case "CANCEL":
                if (session != null) {
                    respond(message, 200, "OK", null, null);
                    // When the call is cancelled before it connected, the original INVITE kept in
                    // remoteTag also gets its final answer, 487.
                    if (method.equals("CANCEL") && session.currentState != CallState._200_OK)
                        respond(new String(session.remoteTag.getBytes(), StandardCharsets.ISO_8859_1), 487, "Request Terminated", null, null);
                    onCallEnded(session, dialerService.getString(R.string.call_end));
                } else {
                    // A BYE or CANCEL for an unknown call is refused with 481.
                    respond(message, 481, "Call/Transaction Does Not Exist", null, null);
                }
                return;
            case "REFER":
                if (session != null) {
                    // The transfer is accepted, the current call is ended, and a new call goes to
                    // the Refer-To user with the same call type, unpaid and not a redial; its name
                    // joins callIdPrefix, username and nanoTime.
                    respond(message, 202, "Accepted", null, null);
                    String target = sipUser(header(message, "Refer-To"));
                    String name = session.uriBuffer.toString();
                    int callType = session.rtp.callType;
                    endCall(name);
                    makeCall(callIdPrefix + username + System.nanoTime(), new ByteArray(target), false, callType, false);
                    return;
                }
                break;
            case "INFO":
                if (session != null) {
                    respond(message, 200, "OK", null, null);
                    onCallInfo(session, message);
                    return;
                }
                break;
            case "UPDATE":
                // Typing notices are UPDATEs with X-Status typing. They are handled before the
                // call check, so they never reach a call or MessageProcessor. The last argument is
                // 1 when X-GroupID is present, else 0.
                if (header(message, "X-Status").equals("typing")) {
                    respond(message, 200, "OK", null, null);
                    String group = header(message, "X-GroupID");
                    dialerService.broadcastTypingMessage(sipUser(header(message, "From")), group, group.isEmpty() ? 0 : 1);
                    return;
                }
                if (session != null) {
                    respond(message, 200, "OK", null, null);
                    onCallInfo(session, message);
                    return;
                }
                break;
            case "OPTIONS":
            case "NOTIFY":
                // OPTIONS and NOTIFY are answered 200 OK and otherwise ignored.
                respond(message, 200, "OK", null, null);
                return;
            default:
                break;
        }
        MessageType type;
        MessageStatus status = null;
        switch (method) {
            case "MESSAGE":
                type = MessageType.IM_RECEIVE;
                break;
            case "ACK":
                type = MessageType.IM_ACK_RECV;
                break;
            case "SUBSCRIBE":
                type = MessageType.IM_GROUP_SUBSCRIBE_RECV;
                // Expires 0 means leaving a group; any other value means creating or joining it.
                status = header(message, "Expires").equals("0") ? MessageStatus.IM_GROUP_LEAVE : MessageStatus.IM_GROUP_CREATE;
                break;
            case "UPDATE":
                if (header(message, "X-Status").equals("read")) {
                    type = MessageType.IM_SEEN_RECV;
                    break;
                }
                type = MessageType.IM_GROUP_UPDATE_RECV;
                String memberStatus = header(message, "X-Member-Status");
                // X-Member-Status 1 adds members and 0 removes them; anything else, an absent
                // header included, is a subject change.
                status = memberStatus.equals("1") ? MessageStatus.IM_GROUP_UPDATE_ADD
                        : memberStatus.equals("0") ? MessageStatus.IM_GROUP_UPDATE_REMOVE : MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE;
                break;
            default:
                // An INFO with no call, and any method not handled above, is refused with 405.
                respond(message, 405, "Method Not Allowed", null, null);
                return;
        }
        // The raw datagram and its CSeq number go to MessageProcessor with the type chosen above.
        messageProcessor.handleReceivedSip(new ByteArray(data, 0, data.length), cseqNumber(message), type, status);
    }

    /** Answers a request: its Via, From, To, Call-ID and CSeq are copied, and To gets a tag. */
    void respond(String request, int code, String reason, String extraHeaders, String sdp) {
        sendText(response(request, code, reason, extraHeaders, sdp));
    }

    String response(String request, int code, String reason, String extraHeaders, String sdp) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append(CRLF);
        // Only the headers before the blank line are read; a request without one gives an empty
        // head, so only the status line and this side's headers are written.
        for (String line : request.substring(0, Math.max(0, request.indexOf(CRLF + CRLF))).split(CRLF)) {
            String lower = line.toLowerCase();
            // Via, From, Call-ID and CSeq are copied unchanged so the requester can match the
            // answer. To gets fromTag as its tag, except on a 100, which creates no dialog, and
            // when it already has a tag.
            if (lower.startsWith("via:") || lower.startsWith("from:") || lower.startsWith("call-id:") || lower.startsWith("cseq:"))
                sb.append(line).append(CRLF);
            else if (lower.startsWith("to:"))
                sb.append(line).append(line.contains("tag=") || code == 100 ? "" : ";tag=" + fromTag).append(CRLF);
        }
        sb.append(contact()).append("X-iTelIMEI: ").append(imei).append(CRLF);
        if (extraHeaders != null) sb.append(extraHeaders);
        if (sdp != null) sb.append("Content-Type: application/sdp").append(CRLF);
        byte[] body = sdp == null ? new byte[0] : sdp.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the SDP, and is 0 when there is none.
        sb.append("Content-Length: ").append(body.length).append(CRLF).append(CRLF);
        if (sdp != null) sb.append(sdp);
        return sb.toString();
    }

    // ---------------------------------------------------------------- calls

    CallSession findSession(String callId) {
        // An empty or missing Call-ID finds nothing; header() returns "" when the header is
        // absent.
        if (TextUtils.isEmpty(callId)) return null;
        String name = callNames.get(callId);
        // The map gives the session name; a name whose session was removed gives null.
        return name == null ? null : sessionManager.getSession(name);
    }

    public static boolean isVideoCall(String callId) {
        return CallSessionManager.getCallType(callId) == 1;
    }

    /**
     * Calls number: the call's session is kept under callId, and its SIP Call-ID is callId@localIp.
     * callType 1 is a video call; a paid call goes out through the switch's gateway (X-iTelCallType 1).
     */
    public void makeCall(String callId, ByteArray number, boolean isPaid, int callType, boolean isRedial) {
        // The session may already exist under this name, as on a redial, so each buffer is reset
        // before it is filled.
        CallSession session = sessionManager.getOrCreateSession(callId);
        String sipCallId = callId + "@" + localIp;
        // Registered before the INVITE is handed on, so an answer that comes at once can find the
        // session.
        callNames.put(sipCallId, callId);
        session.callIdBuffer.reset();
        session.callIdBuffer.append(sipCallId);
        session.answerBuffer.reset();
        session.answerBuffer.append(number.toString());
        // An empty contactBuffer means the callee's tag is not known yet, so buildInvite writes To
        // without a tag.
        session.contactBuffer.reset();
        session.rtp.callType = callType;
        session.currentState = CallState.INITIATING;
        // Call CSeq counts from 1 and buildInvite takes and advances it, so the first INVITE is
        // CSeq 1.
        session.cseq = 1;
        callState = CallState.INITIATING;
        isCallActive = callInProgress = true;
        String invite = buildInvite(session, false, "X-iTelCallType: " + (isPaid ? 1 : 0) + (isRedial ? ";redial=1" : "") + CRLF);
        // the status goes first: an answer to the INVITE (a 404 at once) sets the next one
        dialerService.updateCallStatus(callId, dialerService.getStatusText(8));
        // Kept with state INVITE under the session name, which onInviteResponse and
        // onRetransmissionTimeout use to find it.
        retransmissionThread.add(callId, new ByteArray(invite), InCallRetransmissionThread.State.INVITE);
    }

    /** The INVITE of an outgoing call (or its re-INVITE), with the session's SDP offer. */
    private String buildInvite(CallSession session, boolean reinvite, String extra) {
        String d = domain(), number = session.answerBuffer.toString();
        session.displayNameBuffer.reset();
        // The INVITE's branch is kept in displayNameBuffer, because sendAck and a later CANCEL
        // reuse it to name the same transaction.
        session.displayNameBuffer.append("z9hG4bK" + randomDigits(10));
        session.bodyBuffer.reset();
        ByteArray sdp = new ByteArray(1000);
        // A re-INVITE offers the held direction while the session is on hold; a first INVITE never
        // does.
        session.rtp.writeSdp(sdp, reinvite && session.hold, false);
        // Once the callee's tag is known it goes into To, so a re-INVITE stays within the dialog.
        String to = "To: <sip:" + number + "@" + d + ">" + (session.contactBuffer.isEmpty() ? "" : ";tag=" + session.contactBuffer) + CRLF;
        // session.cseq++ leaves the next number for later in-call requests; a CANCEL takes cseq -
        // 1, which is this INVITE's number.
        return "INVITE sip:" + number + "@" + d + " SIP/2.0" + CRLF + via(session.displayNameBuffer.toString())
                + "From: \"" + displayName + "\" <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF + to
                + "Call-ID: " + session.callIdBuffer + CRLF + "CSeq: " + session.cseq++ + " INVITE" + CRLF
                + contact() + "Max-Forwards: 70" + CRLF + "User-Agent: " + userAgent + CRLF
                + "X-iTelIMEI: " + imei + CRLF + (extra == null ? "" : extra)
                + "Content-Type: application/sdp" + CRLF + "Content-Length: " + sdp.getBytes().length + CRLF + CRLF + sdp;
    }

    private void onInviteResponse(int code, String message, byte[] data, CallSession session) {
        String name = session.uriBuffer.toString();
        if (code < 200) {
            // the switch has it: no more resending, the callee's 200 OK is resent by the callee
            if (retransmissionThread.stateOf(name) == InCallRetransmissionThread.State.INVITE) retransmissionThread.remove(name);
            // 180 and 183 refresh the ringing status; other provisional codes change nothing
            // visible.
            if (code == 180 || code == 183) dialerService.updateCallStatus(name, dialerService.getStatusText(8));
            return;
        }
        retransmissionThread.remove(name);
        // Every final answer is acknowledged, error answers too, so the switch stops resending it.
        sendAck(session, message);
        if (code >= 300) {
            // a refused re-INVITE leaves the connected call as it was
            if (session.currentState == CallState._200_OK) return;
            dialerService.showBusyAlert(code);
            onCallEnded(session, dialerService.getString(R.string.call_end));
            return;
        }
        boolean reinvite = session.currentState == CallState._200_OK, video = session.rtp.receivingVideo;
        // The 200 OK is kept in remoteTag; endCall recognizes an outgoing call by this text
        // starting with "SIP/2.0".
        session.remoteTag = new ByteArray(data, 0, data.length);
        // The callee's tag is taken once, from the first 200 OK; a re-INVITE's answer does not
        // replace it.
        if (!reinvite && session.contactBuffer.isEmpty()) session.contactBuffer.append(param(header(message, "To"), "tag"));
        setRemoteMedia(session, body(message));
        // the answer to a re-INVITE with video (or without) turned the call to video (or back): the call screen follows
        if (reinvite && video != session.rtp.receivingVideo) dialerService.sendCallSwitchBroadcast(session.rtp.receivingVideo);
        // A re-INVITE's answer only updates the media; the connect steps below run once per call.
        if (reinvite) return;
        session.currentState = CallState._200_OK;
        session.startTime = System.currentTimeMillis();
        callState = CallState._200_OK;
        isVoiceRunning = true;
        dialerService.broadcastCallConnected(DialerService.CallConnectedFrom.M200OK, name);
        dialerService.onSetInfo(session);
        showDuration(session);
        // recordOnConnect was set by startCallRecording while this call was still ringing.
        if (session.recordOnConnect) startCallRecording();
    }

    /** While the connected call lasts, its screen is told its duration each second. */
    private void showDuration(CallSession session) {
        String name = session.uriBuffer.toString();
        ThreadHelper.execute(() -> {
            try {
                // Runs while the same session object is kept under the name, so removing or
                // replacing the session ends it; each tick formats the time since startTime.
                while (sessionManager.getSession(name) == session) {
                    dialerService.updateDisplayDuration(name, NetworkUtil.formatDuration(System.currentTimeMillis() - session.startTime));
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
            }
        });
    }

    private void sendAck(CallSession session, String response) {
        String d = domain(), number = session.answerBuffer.toString();
        // From and To are copied from the response, so To carries the callee's tag; CSeq takes the
        // answered INVITE's number with method ACK. The ACK is sent once and not resent.
        sendText("ACK sip:" + number + "@" + d + " SIP/2.0" + CRLF + via(session.displayNameBuffer.toString())
                + "From: " + header(response, "From") + CRLF + "To: " + header(response, "To") + CRLF
                + "Call-ID: " + session.callIdBuffer + CRLF + "CSeq: " + cseqNumber(response) + " ACK" + CRLF
                + "Max-Forwards: 70" + CRLF + "Content-Length: 0" + CRLF + CRLF);
    }

    /** Reads the peer's address, codec and whether it has video from an SDP body into the session. */
    void setRemoteMedia(CallSession session, String sdp) {
        session.bodyBuffer.reset();
        session.bodyBuffer.append(sdp);
        String host = null;
        int port = 0, payload = -1;
        // receivingVideo is cleared first and set only by an m=video line with a port above 0, so
        // a declined video stream (port 0) or no video line means audio only.
        session.rtp.receivingVideo = false;
        // Lines may end with either CRLF or LF.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) host = line.substring(9).trim();
            else if (line.startsWith("m=video ")) session.rtp.receivingVideo = parseIntOrZero(line.split(" ")[1]) > 0;
            else if (line.startsWith("m=audio ")) {
                String[] f = line.split(" ");
                port = parseIntOrZero(f[1]);
                // "m=audio 4000 RTP/AVP 0 8" gives port 4000 and payload 0, the first format
                // listed.
                if (f.length > 3) payload = parseIntOrZero(f[3]);
            }
        }
        if (host == null || port <= 0 || host.equals("0.0.0.0")) return;
        InetSocketAddress remote = new InetSocketAddress(host, port);
        session.rtp.remoteAddress = remote;
        // Addresses accumulate without duplicates; remoteAddress always holds the latest one.
        if (!session.rtp.remoteAddresses.contains(remote)) session.rtp.remoteAddresses.add(remote);
        if (payload >= 0) session.rtp.payloadType = payload;
    }

    private void onIncomingCall(String callId, String message) {
        String from = sipUser(header(message, "From"));
        // The answer is busy while a GSM call is active, or while a call is connected and a
        // session exists.
        if (gsmCallActive || callState == CallState._200_OK && !sessionManager.sessions.isEmpty()) {
            respond(message, 486, "Busy Here", null, null);
            return;
        }
        // For an incoming call the SIP Call-ID itself is the session name.
        callNames.put(callId, callId);
        CallSession session = sessionManager.getOrCreateSession(callId);
        // ISO-8859-1 gives one byte per character, so message.length() is the byte count of the
        // stored INVITE.
        session.remoteTag = new ByteArray(message.getBytes(StandardCharsets.ISO_8859_1), 0, message.length());
        session.callIdBuffer.reset();
        session.callIdBuffer.append(callId);
        session.answerBuffer.reset();
        session.answerBuffer.append(from);
        session.contactBuffer.reset();
        // The caller's From tag becomes the To tag of the requests that sendInCall sends in this
        // dialog.
        session.contactBuffer.append(param(header(message, "From"), "tag"));
        session.viaBuffer.reset();
        session.viaBuffer.append(header(message, "Via"));
        String sdp = body(message);
        // Any m=video line in the offer makes this a video call, while setRemoteMedia below sets
        // receivingVideo from that line's port.
        session.rtp.callType = sdp.contains("m=video") ? 1 : 0;
        session.currentState = CallState.INITIATING;
        setRemoteMedia(session, sdp);
        isCallActive = callInProgress = true;
        // 100 and 180 go out at once; the 200 OK waits for sendOkResponse when the user answers.
        respond(message, 100, "Trying", null, null);
        respond(message, 180, "Ringing", null, null);
        if (session.rtp.callType == 1) dialerService.startVideoCall("incoming", from, callId, "h264");
        else dialerService.startCall("incoming", from, callId);
    }

    /**
     * Offers a file to a user and sends it once their receiver answers on the UDP port: X-iTelFile
     * names the file, its size and that address. filePath may carry ":::::caption" after the path.
     */
    public final class FileOffer {
        public void sendFile(String to, String filePath) {
            // Limit 2 splits at the first ":::::" only, so "/sdcard/a.jpg:::::hi" gives path
            // "/sdcard/a.jpg" and caption "hi".
            String[] parts = filePath.split(":::::", 2);
            try {
                File file = new File(parts[0]);
                // The sender is created first so its local port can go into X-iTelFile; its thread
                // starts only after the INVITE is sent.
                FileSender sender = new FileSender(file);
                String d = domain(), callId = callIdPrefix + System.nanoTime() + "@" + localIp;
                // No session is made for this INVITE, so onResponse finds none for its answer and
                // takes no action; the sender waits on its own port for the receiver.
                sendText("INVITE sip:" + to + "@" + d + " SIP/2.0" + CRLF + via("z9hG4bK" + randomDigits(10))
                    + "From: \"" + displayName + "\" <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF
                    + "To: <sip:" + to + "@" + d + ">" + CRLF + "Call-ID: " + callId + CRLF + "CSeq: 1 INVITE" + CRLF + contact()
                    + "Subject: " + (parts.length > 1 ? parts[1] : "") + CRLF
                    + "X-iTelFile: " + file.getName() + ";size=" + file.length() + ";addr=" + localIp + ":" + sender.getLocalPort() + CRLF
                    + "Content-Length: 0" + CRLF + CRLF);
                new Thread(sender, "FileSender").start();
            } catch (Exception e) {
                Log.e("SIPProvider", "cannot send " + parts[0], e);
            }
        }
    }

    /** A file offered by a peer: its receiver starts sending to the address the offer gives. */
    private void onFileOffer(String callId, String message) {
        String offer = header(message, "X-iTelFile"), address = param(offer, "addr");
        FileInfo info = new FileInfo();
        // The name is the text before the first ';', as sendFile writes it; an offer with no ';'
        // throws, and onSip's catch logs it.
        info.fileName = offer.substring(0, offer.indexOf(';'));
        // The size stays text, as FileInfo takes it.
        info.fileSize = param(offer, "size");
        // One receive manager is created on first use and kept for later offers.
        if (fileReceiveManager == null) fileReceiveManager = new FileReceiveManager(this);
        respond(message, 200, "OK", null, null);
        int colon = address.lastIndexOf(':');
        fileReceiveManager.startReceiving(info, localPort, new InetSocketAddress(address.substring(0, colon), parseIntOrZero(address.substring(colon + 1))),
                sipUser(header(message, "From")), callId, header(message, "Subject"));
    }

    /** Answers the INVITE kept in remoteTag with 200 OK and this side's SDP; ACK stops the resending. */
    public void sendOkResponse(ByteArray invite) {
        String request = new String(invite.getBytes(), StandardCharsets.ISO_8859_1);
        // The INVITE's Call-ID finds the session; an unknown call is skipped.
        CallSession session = findSession(header(request, "Call-ID"));
        if (session == null) return;
        ByteArray sdp = new ByteArray(1000);
        session.rtp.writeSdp(sdp, false, false);
        String ok = response(request, 200, "OK", null, sdp.toString());
        // The 200 OK is kept with state OK under the session name; the caller's ACK in onRequest
        // removes it.
        retransmissionThread.add(session.uriBuffer.toString(), new ByteArray(ok), InCallRetransmissionThread.State.OK);
    }

    /** The user answered: the call counts as connected from now. */
    public void onCallAccepted(String callId) {
        CallSession session = sessionManager.getSession(callId);
        if (session == null) return;
        // These are the same connect steps the outgoing side runs in onInviteResponse; an incoming
        // call reaches them here when the user answers.
        session.currentState = CallState._200_OK;
        session.startTime = System.currentTimeMillis();
        callState = CallState._200_OK;
        isVoiceRunning = true;
        dialerService.onSetInfo(session);
        showDuration(session);
        if (session.recordOnConnect) startCallRecording();
    }

    /** Sends the call's INVITE again, as when the first one went unanswered. */
    public void resendRequest(String callId, ByteArray stored) {
        CallSession session = sessionManager.getSession(callId);
        if (session == null) return;
        // A fresh INVITE is built from the session, with a new branch and the next CSeq.
        String invite = buildInvite(session, false, null);
        retransmissionThread.add(callId, new ByteArray(invite), InCallRetransmissionThread.State.INVITE);
    }

    /** Re-INVITE with the session's current hold state. */
    public void sendReinvite(String callId, ByteArray number) {
        CallSession session = sessionManager.getSession(callId);
        // remoteTag is set only by an answered outgoing call or an incoming INVITE, so without it
        // there is no dialog to re-INVITE.
        if (session == null || session.remoteTag == null) return;
        // The number is filled in only when the session lacks one.
        if (session.answerBuffer.isEmpty()) session.answerBuffer.append(number.toString());
        String invite = buildInvite(session, true, null);
        retransmissionThread.add(callId, new ByteArray(invite), InCallRetransmissionThread.State.REINVITE);
    }

    private void onReinvite(CallSession session, String message) {
        boolean video = session.rtp.receivingVideo;
        setRemoteMedia(session, body(message));
        // an offer with video (or without) turns the call to video (or back): the answer and the call screen follow
        session.rtp.callType = session.rtp.receivingVideo ? 1 : 0;
        ByteArray sdp = new ByteArray(1000);
        // An offer marked a=sendonly means the peer is holding the call, and the answer mirrors
        // that hold.
        boolean held = body(message).contains("a=sendonly");
        session.rtp.writeSdp(sdp, held, held);
        // The 200 OK to a re-INVITE is sent once and is not handed to the retransmission thread.
        respond(message, 200, "OK", null, sdp.toString());
        if (video != session.rtp.receivingVideo) dialerService.sendCallSwitchBroadcast(session.rtp.receivingVideo);
    }

    /**
     * Ends a call: BYE when it was answered, CANCEL while our INVITE rings, a decline for a call
     * that rings here.
     */
    public void endCall(String callId) {
        CallSession session = sessionManager.getSession(callId);
        if (session == null) return;
        // remoteTag holds the INVITE for an incoming call and the 200 OK for an answered outgoing
        // one, so text not starting with "SIP/2.0" marks an incoming call.
        String request = session.remoteTag == null ? null : new String(session.remoteTag.getBytes(), StandardCharsets.ISO_8859_1);
        boolean incoming = request != null && !request.startsWith("SIP/2.0");
        // The session is removed right after sending, so answers to BYE or CANCEL are matched by
        // Call-ID rather than through the session.
        if (session.currentState == CallState._200_OK) {
            sendInCall(session, "BYE", InCallRetransmissionThread.State.BYE, null, null);
        } else if (incoming) {
            respond(request, 603, "Decline", null, null);
        } else {
            sendInCall(session, "CANCEL", InCallRetransmissionThread.State.CANCEL, null, null);
        }
        onCallEnded(session, dialerService.getString(R.string.call_end));
    }

    /**
     * Sends a request within the call's dialog. BYE and CANCEL are resent under the SIP Call-ID,
     * since the session is gone before their answer comes; the rest under the session's name.
     */
    private void sendInCall(CallSession session, String method, InCallRetransmissionThread.State state, String extra, String body) {
        String d = domain(), number = session.answerBuffer.toString();
        String name = session.uriBuffer.toString();
        // CANCEL reuses the last INVITE's number (cseq - 1, since buildInvite advanced it) and its
        // branch, so it names that transaction; other methods take the next number and a new
        // branch.
        int seq = method.equals("CANCEL") ? session.cseq - 1 : session.cseq++;
        String branch = method.equals("CANCEL") ? session.displayNameBuffer.toString() : "z9hG4bK" + randomDigits(10);
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        String message = method + " sip:" + number + "@" + d + " SIP/2.0" + CRLF + via(branch)
                + "From: <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF
                + "To: <sip:" + number + "@" + d + ">" + (session.contactBuffer.isEmpty() ? "" : ";tag=" + session.contactBuffer) + CRLF
                + "Call-ID: " + session.callIdBuffer + CRLF + "CSeq: " + seq + " " + method + CRLF
                + "Max-Forwards: 70" + CRLF + "X-iTelIMEI: " + imei + CRLF + (extra == null ? "" : extra)
                + "Content-Length: " + content.length + CRLF + CRLF + (body == null ? "" : body);
        boolean closing = state == InCallRetransmissionThread.State.BYE || state == InCallRetransmissionThread.State.CANCEL;
        // A closing request first drops what the name still had pending, such as the INVITE. It is
        // then kept under the SIP Call-ID, because removeCall clears the name's entry while
        // onResponse removes this one by Call-ID.
        if (closing) retransmissionThread.remove(name);
        retransmissionThread.add(closing ? session.callIdBuffer.toString() : name, new ByteArray(message), state);
    }

    private void onCallEnded(CallSession session, String status) {
        String name = session.uriBuffer.toString();
        session.ended = true;
        // Only a connected call gets a duration: a start 125000 ms ago gives 125 s.
        if (session.startTime > 0 && session.currentState == CallState._200_OK)
            session.callDuration = (int) ((System.currentTimeMillis() - session.startTime) / 1000);
        dialerService.updateCallStatus(name, status);
        removeCall(name);
        // The session is removed before DialerService is told the call ended.
        dialerService.endCall();
    }

    /** Drops the call's session and media, without signalling. */
    public void removeCall(String callId) {
        CallSession session = sessionManager.getSession(callId);
        // Drops what is still resent under the name; BYE and CANCEL kept under the Call-ID survive
        // this.
        retransmissionThread.remove(callId);
        if (session != null) {
            callNames.remove(session.callIdBuffer.toString());
            // An open recording is closed and reported before the media stops.
            if (session.outputStream != null) stopRecording(session);
            session.rtp.stopMedia();
        }
        sessionManager.removeSession(callId);
        // The global flags return to idle only when no session is left, so ending one of several
        // calls keeps them set.
        if (sessionManager.sessions.isEmpty()) {
            callState = CallState.READY;
            isCallActive = callInProgress = isVoiceRunning = false;
        }
    }

    /** An INFO or UPDATE within a call: a video switch, or the peer's updated media description. */
    private void onCallInfo(CallSession session, String message) {
        String name = session.uriBuffer.toString(), video = header(message, "X-iTelVideo");
        String content = body(message);
        if (!video.isEmpty()) {
            // X-iTelVideo "1" turns the call to video and any other value to audio; the value
            // parsed as a number goes to the broadcast.
            session.rtp.callType = video.equals("1") ? 1 : 0;
            dialerService.broadcastVideoStatus(session.answerBuffer.toString(), name, parseIntOrZero(video));
        }
        // A non-empty body replaces the stored media description, and the service is told.
        if (!content.isEmpty()) {
            session.bodyBuffer.reset();
            session.bodyBuffer.append(content);
            dialerService.onSetInfo(session);
        }
    }

    /** Tells the peer of a call that video was switched on (flag 1) or off, with callInfo as body. */
    public void sendCallInfo(String destination, String callId, String callInfo, int flag) {
        CallSession session = sessionManager.getSession(callId);
        // The flag travels in X-iTelVideo, which onCallInfo reads on the other side; the INFO is
        // resent with state INFO under the session name.
        if (session != null)
            sendInCall(session, "INFO", InCallRetransmissionThread.State.INFO, "X-iTelVideo: " + flag + CRLF, callInfo);
    }

    /** Sends the peer of a call an update of its description (the text becomes the body). */
    public void sendUpdateInfo(String from, String to, String callId, String info) {
        CallSession session = sessionManager.getSession(callId);
        if (session != null)
            sendInCall(session, "INFO", InCallRetransmissionThread.State.INFO, "Content-Type: text/plain" + CRLF, info);
    }

    /** Called when a request of a call, or the forwarding INFO, got no answer at all. */
    void onRetransmissionTimeout(String key, InCallRetransmissionThread.State state) {
        // The key is either a session name or a Call-ID; only the name of a live session finds
        // one.
        CallSession session = sessionManager.getSession(key);
        // An INVITE with no answer, or a 200 OK that never got its ACK, ends the call with a 408
        // alert.
        if (session != null && (state == InCallRetransmissionThread.State.INVITE || state == InCallRetransmissionThread.State.OK)) {
            dialerService.showBusyAlert(408);
            onCallEnded(session, dialerService.getString(R.string.call_end));
        } else if (state == InCallRetransmissionThread.State.INFO && key.equals(callForwardingCallId)) {
            // the forwarding screen waits for an answer: it gets a timeout as the switch's error
            onCallForwardingResponse(408, "");
        }
    }

    /** Starts writing the connected call to a file in the app's recordings folder; a call that still rings, once it connects. */
    public void startCallRecording() {
        for (CallSession session : sessionManager.sessions.values()) {
            // Sessions that still ring are only flagged, and onInviteResponse or onCallAccepted
            // opens their file on connect; a connected session gets a file now unless one is
            // already open.
            session.recordOnConnect = session.currentState != CallState._200_OK;
            if (session.recordOnConnect || session.outputStream != null) continue;
            try {
                File dir = new File(dialerService.getFilesDir(), "recordings");
                dir.mkdirs();
                // The file is named after the session's number and the current milliseconds, with
                // a .pcm extension.
                session.outputFile = new File(dir, session.answerBuffer + "_" + System.currentTimeMillis() + ".pcm");
                session.outputStream = new FileOutputStream(session.outputFile);
            } catch (Exception e) {
                Log.e("SIPProvider", "cannot record", e);
            }
        }
    }

    public static void stopCallRecording() {
        // Works through the static instance, so with no provider there is nothing to stop.
        SIPProvider provider = instance;
        if (provider == null) return;
        for (CallSession session : provider.sessionManager.sessions.values()) {
            // Clearing the flag also keeps a call that still rings from starting a recording when
            // it connects.
            session.recordOnConnect = false;
            if (session.outputStream != null) provider.stopRecording(session);
        }
    }

    private void stopRecording(CallSession session) {
        try {
            // A close failure is only printed; the stream is dropped and the file reported anyway.
            session.outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null marks the session as not recording, which startCallRecording and removeCall check.
        session.outputStream = null;
        DialerService.broadcastCallRecordInfo(session.answerBuffer.toString(), session.uriBuffer.toString(), session.outputFile.getAbsolutePath());
        // The finished recording goes to the user's Drive, when a Google account is signed in.
        dialerService.startService(new Intent(dialerService, CallRecordUploaderJob.class).putExtra("KEY_RECORDER_FILE_PATH", session.outputFile.getAbsolutePath()));
    }

    // ---------------------------------------------------------------- call forwarding and rates

    /** The switch answers a forwarding INFO with "X-iTelForwarding: number" (empty when none). */
    private void onCallForwardingResponse(int code, String message) {
        // The INFO's resending stops on its answer, or arrives here through
        // onRetransmissionTimeout with code 408 and an empty message.
        retransmissionThread.remove(callForwardingCallId);
        String number = header(message, "X-iTelForwarding");
        callForwardingResponse.put("code", code);
        callForwardingResponse.put("number", number);
        // The map keeps the number as received, but after an error answer the service gets an
        // empty number.
        if (code >= 300) number = "";
        // The waiting INFO's action picks the callback; anything other than 2 or 3, the query
        // included, goes to queryCallForwarding.
        if (callForwardingAction == CALL_FORWARDING_ACTION_ADD_OR_CHANGE) dialerService.addOrChangeCallForwarding(number);
        else if (callForwardingAction == CALL_FORWARDING_ACTION_DISABLE) dialerService.disableCallForwarding(number);
        else dialerService.queryCallForwarding(number);
    }

    // ---------------------------------------------------------------- chat, through MessageProcessor

    /** Makes sure the message processor is there and running. */
    public void prepareMessageSender() {
        // Created here only when missing; the constructor normally sets it.
        if (messageProcessor == null) messageProcessor = MessageProcessor.getInstance(dialerService, this);
        messageProcessor.ensureProcessorRunning();
    }

    public void sendMessage(String to, String message, boolean isGroup, int e2e, int confide) {
        // A plain message passes -1 where sendBurnMessage passes its burn seconds, and no file or
        // quote.
        messageProcessor.sendMessage(to, message, 0, isGroup, null, -1, e2e, confide, null, null, null, null, null, null);
    }

    public void sendBurnMessage(String to, String message, boolean isGroup, long burnSeconds, int e2e) {
        messageProcessor.sendMessage(to, message, 0, isGroup, null, burnSeconds, e2e, 0, null, null, null, null, null, null);
    }

    public void editMessage(String to, String message, String callerId, int editCount, long timestamp, boolean isGroup, int e2e, int confide, String fileName) {
        // The message goes out under the given callerId, not a new one, with its edit count and
        // original timestamp.
        messageProcessor.sendMessageWithCallId(to, message, callerId, timestamp, editCount, isGroup, e2e, confide, fileName);
    }

    public void sendFutureMessage(String to, String message, long sendTime, boolean isGroup, short sendOriginalTimestamp, long burn, int e2e) {
        messageProcessor.sendMessageInFuture(to, message, sendTime, isGroup, sendOriginalTimestamp, burn, e2e);
    }

    public void editFutureMessage(String to, String message, String callerId, long sendTime, long oldTimestamp, int editCount, boolean isGroup, short sendOriginalTimestamp, int e2e) {
        messageProcessor.editFutureMessage(to, message, callerId, sendTime, oldTimestamp, editCount, isGroup, sendOriginalTimestamp, e2e);
    }

    /** A scheduled file message. */
    public void sendFile(String to, String message, long sendTime, boolean isGroup, String fileName, short sendOriginalTimestamp, int e2e) {
        messageProcessor.sendFileInFuture(to, message, sendTime, isGroup, fileName, sendOriginalTimestamp, e2e);
    }

    /** A file message that quotes another one. */
    public void sendFile(String to, String message, boolean isGroup, String fileName, int e2e, int confide, long quoteTime, ByteArray quote, String quoteSender, String quoteCallId, String quoteMimeType) {
        messageProcessor.sendMessage(to, message, 0, isGroup, fileName, -1, e2e, confide, quote, quoteSender, quoteCallId, quoteMimeType, null, null);
    }

    /** A confide file message: the file itself is named apart from the text. */
    public void sendFile(String to, String message, boolean isGroup, String fileName, long burn, int e2e, String confideFileName, String confideFilePath) {
        messageProcessor.sendMessage(to, message, 0, isGroup, fileName, burn, e2e, 1, null, null, null, null, confideFileName, confideFilePath);
    }

    /** A file message with a burn time. */
    public void sendFile(String to, String message, boolean isGroup, String fileName, long quoteTime, long burn, int e2e, int confide) {
        messageProcessor.sendMessage(to, message, 0, isGroup, fileName, burn, e2e, confide, null, null, null, null, null, null);
    }

    /** A file message sent again under the Call-ID it had. */
    public void sendFile(String to, String message, String fileName, int editCount, ByteArray payload, boolean isGroup, String mimeType, int confide, String callerId) {
        // Sent again with the current time as its timestamp and e2e 0.
        messageProcessor.sendMessageWithCallId(to, message, callerId, System.currentTimeMillis(), editCount, isGroup, 0, confide, fileName);
    }

    /** An outgoing message was queued: the service stores and shows it. */
    public void onMessageQueued(Message message) {
        dialerService.handleOutgoingMessage(message);
    }

    public static void setMessageDelivery(String callId, short status, boolean isGroup) {
        // The status is stored through DialerService under the message's Call-ID.
        DialerService.setMessageStatus(callId, status, isGroup);
    }

    // ---------------------------------------------------------------- groups

    /** Creates a group: members is ";"-joined, the creator first; the switch answers with 200 OK. */
    public void createGroup(String members, String name, String groupType, int e2e) {
        // A decimal that fits in a long: the conference screens read group ids so.
        String groupId = System.currentTimeMillis() + randomDigits(6);
        // The creator heads the member list, and the group id fills both id positions of the
        // request. A 13-digit millisecond time plus six digits makes 19 digits starting with 1,
        // below the long maximum 9223372036854775807.
        messageProcessor.sendGroupRequest(groupId, name, groupId, username + ";" + members, groupType, e2e,
                MessageStatus.IM_GROUP_CREATE, MessageType.IM_GROUP_SUBSCRIBE_SEND);
    }

    public void changeGroupName(String groupId, String name, String groupType, int e2e) {
        messageProcessor.sendGroupRequest(groupId, name, groupId, "", groupType, e2e,
                MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, MessageType.IM_GROUP_UPDATE_SEND);
    }

    /** Sends the group's name with its picture, as "name_:::*:::_picture". */
    public void sendGroupInfo(String groupId, String nameAndPicture, String groupType, int e2e) {
        // This is the same request as a name change; the text just carries the picture after
        // "_:::*:::_".
        changeGroupName(groupId, nameAndPicture, groupType, e2e);
    }

    public void addGroupMember(String groupId, String members, String groupType, int e2e) {
        messageProcessor.sendGroupRequest(groupId, "", groupId, members, groupType, e2e,
                MessageStatus.IM_GROUP_UPDATE_ADD, MessageType.IM_GROUP_UPDATE_SEND);
    }

    /** Removes members; removing oneself is leaving the group. */
    public void removeGroupMember(String groupId, String members, String groupType, int e2e) {
        messageProcessor.sendGroupRequest(groupId, "", groupId, members, groupType, e2e,
                MessageStatus.IM_GROUP_UPDATE_REMOVE, MessageType.IM_GROUP_UPDATE_SEND);
    }

    /** Asks the switch for a group's name, members and creator (INFO); the answer reaches onGroupInfoReceived. */
    public void requestGroupInfo(String groupId, int e2e) {
        // Name, members and group type are empty; only the id and the e2e flag go with the query.
        messageProcessor.sendGroupRequest(groupId, "", groupId, "", "", e2e,
                MessageStatus.IM_GROUP_QUERY, MessageType.IM_GROUP_INFO_SEND);
    }

    public void onGroupCreated(String admin, String callId, String groupId, String groupName, String members, int createdHere,
                               String groupType, String pictureName, int e2e, long timestamp) {
        dialerService.onGroupCreated(admin, callId, groupId, groupName, members, createdHere, groupType, pictureName, e2e, timestamp);
    }

    public void onGroupInfoReceived(String groupId, String groupName, String members, String adminId, int isAdmin,
                                    String groupType, String pictureName, int e2e) {
        DataHelper dataHelper = DataHelper.getInstance(dialerService);
        // The picture is joined to the name with "_:::*:::_", the same form sendGroupInfo sends.
        String name = TextUtils.isEmpty(pictureName) ? groupName : groupName + "_:::*:::_" + pictureName;
        // A group not stored yet is created in full; a known one only gets the fields that arrived
        // non-empty, so an answer without members keeps the stored list.
        if (!dataHelper.hasGroup(groupId)) {
            dataHelper.createGroup(groupId, name, members, isAdmin, groupType, e2e);
        } else {
            if (!TextUtils.isEmpty(groupName)) dataHelper.updateGroupName(groupId, name);
            if (!TextUtils.isEmpty(members)) dataHelper.updateGroupNumber(groupId, members);
        }
        if (!TextUtils.isEmpty(adminId)) dataHelper.updateGroupCreatorNumber(groupId, adminId);
        DialerService.notifyGroupLeftOrJoined(groupId);
    }

    public void updateGroupSubject(Message message) {
        // Double quotes are removed from the stored name.
        if (!TextUtils.isEmpty(message.getGroupName()))
            DataHelper.getInstance(dialerService).updateGroupName(message.getGroupId(), message.getGroupName().replace("\"", ""));
    }

    public void notifyGroupSubjectChanged(Message message, boolean sentHere) {
        dialerService.handleGroupNameChange(message);
        DialerService.notifyGroupLeftOrJoined(message.getGroupId());
    }

    public void addGroupMembers(Message message) {
        dialerService.onGroupMembersAdded(message);
    }

    public void removeGroupMembers(Message message) {
        dialerService.onGroupMembersRemoved(message);
    }

    // ---------------------------------------------------------------- contacts' presence

    /**
     * Waits until LastContacts is loaded, then subscribes to each contact's presence; the switch
     * answers 200 for app users, who are marked as subscribers. The list is saved so that only new
     * numbers are asked next time.
     */
    private void subscribeContacts() {
        ArrayList<String> done = new ArrayList<>();
        // Numbers already asked are remembered in done only for this thread's lifetime.
        while (running) {
            try {
                synchronized (LastContacts.lock) {
                    // Woken by LastContacts.reset's notify or after 60 s at most, so contacts
                    // added without a reset are still picked up.
                    LastContacts.lock.wait(60000);
                }
            } catch (InterruptedException e) {
                // shutdown interrupts this thread, which ends it here.
                return;
            }
            // A pass while unregistered skips both the subscriptions and the save; its numbers
            // stay untried for the next pass.
            if (!isRegistered) continue;
            for (Map.Entry<String, String> contact : LastContacts.lastContacts.entrySet()) {
                String number = contact.getKey();
                // Each number is asked once, and the user's own number never.
                if (done.contains(number) || number.equals(username)) continue;
                done.add(number);
                String callId = callIdPrefix + randomDigits(8) + "@" + localIp, d = domain();
                // Recorded before sending so an answer that comes at once finds its number.
                presenceCallIds.put(callId, number);
                sendText("SUBSCRIBE sip:" + number + "@" + d + " SIP/2.0" + CRLF + via("z9hG4bK" + randomDigits(10))
                        + "From: <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF
                        + "To: <sip:" + number + "@" + d + ">" + CRLF + "Call-ID: " + callId + CRLF
                        + "CSeq: " + cseq++ + " SUBSCRIBE" + CRLF + "Event: presence" + CRLF + "Expires: 3600" + CRLF
                        + contact() + "X-iTelIMEI: " + imei + CRLF + "Content-Length: 0" + CRLF + CRLF);
            }
            // The whole map is written on every pass, new numbers or not, to the file that
            // LastContacts.load reads back.
            try (ObjectOutputStream out = new ObjectOutputStream(dialerService.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE))) {
                out.writeObject(LastContacts.lastContacts);
            } catch (Exception e) {
                Log.w("SubscribeThread", "cannot save the last contacts: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- SMS through the switch

    /** Sends SMS through the switch's SMS address as MESSAGEs marked "Event: SMS". */
    public final class ChatSender {
        /** The SMS waiting for the switch's answer, each with whether it is a group's. */
        final Map<String, Boolean> pending = new ConcurrentHashMap<>();

        /** to is a comma-separated list; a timeDifference above 0 schedules the SMS that much later. */
        public void sendSms(String to, String text, long timeDifference, String groupId, String chatId, boolean retry) {
            // A retry already has its stored row, so only a first send stores one.
            if (!retry) {
                // kept as sending (100) under its chat id, which the switch's answer marks; a retry's row is there
                Conversation conversation = new Conversation();
                conversation.number = to;
                conversation.content = text;
                conversation.callerId = chatId;
                conversation.groupId = groupId;
                // A positive timeDifference schedules the SMS: 60000 ms gives now plus one minute,
                // which is also sent as the absolute X-iTelSendTimestamp.
                conversation.futureSendTime = timeDifference > 0 ? System.currentTimeMillis() + timeDifference : 0L;
                conversation.sendStatus = 1;
                DataHelper.getInstance(dialerService).saveMessage(conversation);
            }
            send(to, text, chatId, groupId, timeDifference > 0 ? "X-iTelSendTimestamp: " + (System.currentTimeMillis() + timeDifference) + CRLF : "");
        }

        public void editFutureSms(String chatId, String to, String text, long sendTime, long oldTime, int editCount, String groupId) {
            send(to, text, chatId, groupId, "X-iTelSendTimestamp: " + sendTime + CRLF + "X-iTelOldTimestamp: " + oldTime + CRLF
                    + "X-iTelEditCount: " + editCount + CRLF);
        }

        public void deleteFutureSms(String chatId) {
            // A scheduled SMS is deleted by sending edit count -1, with empty receiver and text,
            // under the same chat id.
            send("", "", chatId, "", "X-iTelEditCount: -1" + CRLF);
        }

        /** Asks the switch what became of an SMS; the answer sets its delivery status. */
        public void querySmsStatus(String chatId) {
            send("", "", chatId, "", "X-Status: query" + CRLF);
        }

        private void send(String to, String text, String chatId, String groupId, String extra) {
            String d = domain();
            byte[] content = text.getBytes(StandardCharsets.UTF_8);
            // The chat id is the Call-ID, which lets onResponse find the pending entry when the
            // switch answers; Content-Length counts the text's UTF-8 bytes.
            String message = "MESSAGE sip:sms@" + d + " SIP/2.0" + CRLF + via("z9hG4bK" + randomDigits(10))
                    + "From: <sip:" + username + "@" + d + ">;tag=" + fromTag + CRLF
                    + "To: <sip:sms@" + d + ">" + CRLF + "Call-ID: " + chatId + CRLF + "CSeq: " + cseq++ + " MESSAGE" + CRLF
                    + "Event: SMS" + CRLF + "X-Receiver: " + to + CRLF
                    + (TextUtils.isEmpty(groupId) ? "" : "X-GroupID: " + groupId + CRLF) + extra
                    + "X-iTelIMEI: " + imei + CRLF + "Content-Type: text/plain" + CRLF
                    + "Content-Length: " + content.length + CRLF + CRLF + text;
            // Stored before sending so a quick answer finds it; the value records whether the SMS
            // belongs to a group. The request goes to smsServerAddress, not the main switch
            // address.
            pending.put(chatId, !TextUtils.isEmpty(groupId));
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            sendPacket(new DatagramPacket(bytes, bytes.length, smsServerAddress));
        }
    }
}
