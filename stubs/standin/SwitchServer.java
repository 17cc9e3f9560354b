package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's switch, on 127.0.0.1 over UDP. SIP-like text: REGISTER is challenged
 * with a nonce and checked by MD5(nonce + user + password) against Accounts; requests between
 * registered users (INVITE, ACK, BYE, CANCEL, MESSAGE, INFO, UPDATE, REFER, SUBSCRIBE) are relayed
 * unchanged to the address the user registered from, answers go back to the user in their From;
 * messages to groups go to every member, messages to users who are away wait for their next
 * REGISTER, and messages scheduled for later (X-iTelSendTimestamp) wait for that time on the
 * switch's clock. The switch itself answers group creation and queries, presence, the balance
 * and rate INFO and call forwarding; an account that a sign-up opens gets a starting balance, and a
 * number (DID) from the operator's range (HttpApiServer). A call to a number that is no user but has
 * a rate in the tariff goes out to the phone network (NetworkCall): the called phone rings, answers
 * with a voice address, takes the caller's voice and hangs up after a while unless the caller did;
 * the minutes begun are charged to the caller's balance. Binary TLV packets (u16 type, u16
 * length, attributes of u16 type, u16 length, value): sign-up PIN (100-103), block list (0x25, 0x27, 0x2B), verification (0x2D, 0x2F),
 * history (0x60, 0x62), E2E keys (0x6E), directory search (0x31) and the DID forward call (0x33),
 * from what users really sent.
 */
public final class SwitchServer {
    static final String CRLF = "\r\n";
    public final Nonces nonces = new Nonces();
    /** Sent to the app with REGISTER's 200 OK as X-iTelSettings (autoupdate, updateurl, turn, ivr ...). */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Balance per user, and the price per minute by dialled prefix (the operator's tariff to begin with). */
    public final Map<String, String> balances = new ConcurrentHashMap<>(), rates = new ConcurrentHashMap<>(HttpApiServer.TARIFF);
    /** What a new account (one that a sign-up opens) has to spend. */
    public volatile String startingBalance = "1.00";
    /** Every SMS handed to the switch: receiver and text. */
    public final List<String[]> sms = new CopyOnWriteArrayList<>();
    /** The longest registration the switch grants a phone of the app, in seconds; it registers again before it ends. */
    public volatile int maxExpires = Integer.MAX_VALUE;

    private final DatagramSocket socket;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
    /** Users who ever registered, with the name they gave (for directory search). */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> waiting = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final List<Record> history = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    private final Map<String, String> forwarding = new ConcurrentHashMap<>(), pins = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>(), tlvNonces = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    /** The switch's time, by which scheduled messages go out; a test may move it on. */
    public volatile Clock clock = Clock.systemUTC();
    /** Messages scheduled for later (X-iTelSendTimestamp) by Call-ID, waiting for their time. */
    private final Map<String, Scheduled> scheduled = new ConcurrentHashMap<>();
    /** Calls out to the phone network by Call-ID, while they last. */
    private final Map<String, NetworkCall> networkCalls = new ConcurrentHashMap<>();
    /** How long a called phone of the network rings before it answers, and talks before it hangs up. */
    static final int RING_MS = 2000, TALK_MS = 8000;

    static final class Binding {
        InetSocketAddress address;
        long expiry;
        String imei = "", presence = "", publicKey, seed, callId;
    }

    static final class Group {
        final String id, admin;
        String name, type;
        final Set<String> members = new LinkedHashSet<>();
        String publicKey, privateKey, seed;

        Group(String id, String admin) {
            this.id = id;
            this.admin = admin;
        }
    }

    static final class Scheduled {
        final long time;
        final String sender, target;
        final byte[] data;

        Scheduled(long time, String sender, String target, byte[] data) {
            this.time = time;
            this.sender = sender;
            this.target = target;
            this.data = data;
        }
    }

    /**
     * A call out to the phone network: the called phone's voice address (its socket counts the voice
     * packets and reads the keys pressed, RFC 4733 events), the caller's INVITE with the called
     * side's To tag, and when it was answered (0 while it rings).
     */
    final class NetworkCall implements Runnable {
        final String invite, callId, caller, number;
        final BigDecimal rate;
        final InetSocketAddress from;
        final DatagramSocket voice = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final StringBuilder keys = new StringBuilder();
        volatile long answeredAt;
        volatile int packets;

        NetworkCall(String invite, String caller, String number, BigDecimal rate, InetSocketAddress from) throws SocketException {
            this.invite = tagged(invite, "net" + random.nextInt(100000));
            this.callId = header(invite, "Call-ID");
            this.caller = caller;
            this.number = number;
            this.rate = rate;
            this.from = from;
        }

        String sdp() {
            return "v=0" + CRLF + "o=- 1 1 IN IP4 127.0.0.1" + CRLF + "s=switch" + CRLF + "c=IN IP4 127.0.0.1" + CRLF + "t=0 0" + CRLF
                    + "m=audio " + voice.getLocalPort() + " RTP/AVP 0 101" + CRLF + "a=rtpmap:0 PCMU/8000" + CRLF
                    + "a=rtpmap:101 telephone-event/8000" + CRLF + "a=sendrecv" + CRLF;
        }

        /** Takes the caller's voice until the call ends; a key counts once, at its event's end. */
        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            int lastKey = -1;
            while (!voice.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    voice.receive(packet);
                    if (packet.getLength() < 12 || (buffer[0] & 0xC0) != 0x80) continue;
                    int type = buffer[1] & 0x7F, time = (buffer[4] & 0xff) << 24 | (buffer[5] & 0xff) << 16 | (buffer[6] & 0xff) << 8 | buffer[7] & 0xff;
                    if (type == 0) packets++;
                    else if (type == 101 && packet.getLength() >= 16 && (buffer[13] & 0x80) != 0 && time != lastKey) {
                        lastKey = time;
                        keys.append("0123456789*#ABCD".charAt(buffer[12] & 0x0F));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /** A message that went through the switch, as history gives it back. */
    static final class Record {
        String from, to, groupId, callId, content, info, fromTag, multiPart, future;
        long timestamp;
        int editCount, burn = -1, status = 1;
    }

    public SwitchServer(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::receive, "SwitchServer");
        thread.setDaemon(true);
        thread.start();
        Thread timer = new Thread(this::sendScheduled, "SwitchServer timer");
        timer.setDaemon(true);
        timer.start();
    }

    public static void main(String[] args) throws Exception {
        SwitchServer server = new SwitchServer(args.length > 0 ? Integer.parseInt(args[0]) : 5060);
        System.out.println("switch on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    public boolean isRegistered(String user) {
        Binding b = bindings.get(user);
        return b != null && b.expiry > System.currentTimeMillis();
    }

    /** The Call-ID of the user's registration: a client that registers anew from another address takes a new one. */
    public String registration(String user) {
        Binding b = bindings.get(user);
        return b == null ? null : b.callId;
    }

    /** The sign-up PIN the switch "sent" to a user, as a person reads it from the switch's output. */
    public String pin(String user) {
        return pins.get(user);
    }

    /** The verification code sent to a phone number or e-mail address. */
    public String verificationCode(String target) {
        return codes.get(target);
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(buffer, packet.getLength());
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                if (data.length >= 4 && data[0] == 0) {
                    String user = text(attributes(data), 1);
                    boolean known = Accounts.password(user) != null;
                    onTlv(data, from);
                    if (!known && Accounts.password(user) != null) opened(user);
                } else if (data.length > 0) onText(data, from);
            } catch (Exception e) {
                if (running) e.printStackTrace();
            }
        }
    }

    /** A sign-up opened the user's account: the operator gives it a number of its own and the starting balance. */
    private void opened(String user) {
        balances.putIfAbsent(user, startingBalance);
        HttpApiServer.assignDid(user);
    }

    /** Each scheduled message whose time has come goes to its user or group as if just sent. */
    private void sendScheduled() {
        while (running) {
            for (Map.Entry<String, Scheduled> e : scheduled.entrySet()) {
                Scheduled m = e.getValue();
                if (m.time > clock.millis() || !scheduled.remove(e.getKey(), m)) continue;
                Group group = groups.get(m.target);
                if (group != null) fanOut(group, m.sender, m.data, true);
                else deliver(m.target, m.data, true);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(byte[] data, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            if (running) e.printStackTrace();
        }
    }

    private void send(String text, InetSocketAddress to) {
        send(text.getBytes(StandardCharsets.UTF_8), to);
    }

    // ------------------------------------------------------------------ SIP-like text

    static String header(String message, String name) {
        int end = message.indexOf(CRLF + CRLF);
        String head = end < 0 ? message : message.substring(0, end);
        String key = CRLF + name.toLowerCase() + ":";
        int at = head.toLowerCase().indexOf(key);
        if (at < 0) return "";
        int start = at + key.length(), stop = head.indexOf(CRLF, start);
        return head.substring(start, stop < 0 ? head.length() : stop).trim();
    }

    static String param(String value, String name) {
        int at = value.indexOf(name + "=");
        if (at < 0) return "";
        int start = at + name.length() + 1;
        if (start < value.length() && value.charAt(start) == '"') return value.substring(start + 1, value.indexOf('"', start + 1));
        int stop = start;
        while (stop < value.length() && ";, >".indexOf(value.charAt(stop)) < 0) stop++;
        return value.substring(start, stop);
    }

    static String user(String value) {
        int at = value.indexOf("sip:");
        if (at < 0) return "";
        int stop = at + 4;
        while (stop < value.length() && "@>;: ".indexOf(value.charAt(stop)) < 0) stop++;
        return value.substring(at + 4, stop);
    }

    /** The body, as long as Content-Length says (the app sends a line end after it). */
    static String body(String message) {
        int at = message.indexOf(CRLF + CRLF);
        if (at < 0) return "";
        byte[] rest = message.substring(at + 4).getBytes(StandardCharsets.UTF_8);
        String length = header(message, "Content-Length");
        int size = length.matches("\\d+") ? Math.min(rest.length, Integer.parseInt(length)) : rest.length;
        return new String(rest, 0, size, StandardCharsets.UTF_8);
    }

    /** An answer from the switch itself to request; it carries the request's X-iTelInfo back, which the app reads its e2e flag from. */
    private void answer(String request, int code, String reason, String headers, String body, InetSocketAddress to) {
        // an ACK is never answered, whatever becomes of it
        if (request.startsWith("ACK ")) return;
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append(CRLF);
        // A request without the blank line after its headers (the app's forwarding INFO) is all headers.
        int end = request.indexOf(CRLF + CRLF);
        for (String line : (end < 0 ? request : request.substring(0, end)).split(CRLF)) {
            String lower = line.toLowerCase();
            if (lower.startsWith("via:") || lower.startsWith("from:") || lower.startsWith("call-id:") || lower.startsWith("cseq:")
                    || lower.startsWith("x-itelinfo:"))
                sb.append(line).append(CRLF);
            else if (lower.startsWith("to:")) sb.append(line).append(line.contains("tag=") ? "" : ";tag=sw" + random.nextInt(100000)).append(CRLF);
        }
        if (headers != null) sb.append(headers);
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sb.append("Content-Length: ").append(content.length).append(CRLF).append(CRLF);
        if (body != null) sb.append(body);
        send(sb.toString(), to);
    }

    private void onText(byte[] data, InetSocketAddress from) throws SocketException {
        String message = new String(data, StandardCharsets.UTF_8);
        int eol = message.indexOf(CRLF);
        if (eol < 0) return;
        String first = message.substring(0, eol);
        if (first.startsWith("SIP/2.0")) {
            // an answer goes back to whoever sent the request: the user in From
            Binding b = bindings.get(user(header(message, "From")));
            if (b != null) send(data, b.address);
            return;
        }
        String method = first.substring(0, first.indexOf(' '));
        if (method.equals("REGISTER")) {
            onRegister(message, from);
            return;
        }
        String sender = user(header(message, "From")), target = user(first);
        // The app's REFER names the transfer target in its request line: it goes to the call's
        // other party, the user in To.
        if (method.equals("REFER")) target = user(header(message, "To"));
        Binding b = bindings.get(sender);
        if (b == null || !b.address.equals(from) || b.expiry < System.currentTimeMillis()) {
            answer(message, 403, "Forbidden", null, null, from);
            return;
        }
        NetworkCall call = networkCalls.get(header(message, "Call-ID"));
        if (call != null) {
            onNetworkCall(call, method, message, from);
            return;
        }
        Group group = groups.get(target);
        switch (method) {
            case "PUBLISH":
                b.presence = header(message, "X-Presence");
                answer(message, 200, "OK", null, null, from);
                return;
            case "INFO":
                if (target.equals(sender)) {
                    onSelfInfo(message, sender, from);
                    return;
                }
                if (target.startsWith("*22*")) {
                    onForwarding(message, sender, target, from);
                    return;
                }
                if (group != null) {
                    answer(message, 200, "OK", "Subject: " + group.name + CRLF + "X-Members: " + String.join(";", group.members) + CRLF
                            + "X-GroupCreator: " + group.admin + CRLF + "X-iTelGroupType: " + group.type + CRLF
                            + "X-GroupID: " + group.id + CRLF, null, from);
                    return;
                }
                break;
            case "SUBSCRIBE":
                if (header(message, "Event").equalsIgnoreCase("presence")) {
                    Binding other = bindings.get(target);
                    if (Accounts.password(target) == null) answer(message, 404, "Not Found", null, null, from);
                    else answer(message, 200, "OK", "X-Presence: " + (other == null ? "" : other.presence) + CRLF, null, from);
                    return;
                }
                if (group == null && !header(message, "X-Members").isEmpty()) {
                    group = new Group(target, sender);
                    group.name = header(message, "Subject");
                    group.type = header(message, "X-iTelGroupType");
                    group.members.add(sender);
                    group.members.addAll(Arrays.asList(header(message, "X-Members").split(";")));
                    group.members.remove("");
                    if (header(message, "X-iTelInfo").contains("e2e=1")) groupKeys(group);
                    groups.put(target, group);
                    answer(message, 200, "OK", null, null, from);
                    // the creator names the group in To only: the members get its id from the switch
                    fanOut(group, sender, message.replaceFirst(CRLF, CRLF + "X-GroupID: " + group.id + CRLF).getBytes(StandardCharsets.UTF_8), false);
                    return;
                }
                break;
            case "UPDATE":
                if (group != null && header(message, "Event").equals("Group Chat")) {
                    List<String> changed = Arrays.asList(header(message, "X-Members").split(";"));
                    String status = header(message, "X-Member-Status");
                    fanOut(group, sender, data, false);
                    if (status.equals("1")) {
                        group.members.addAll(changed);
                        group.members.remove("");
                        for (String added : changed) if (!added.isEmpty()) deliver(added, data, false);
                    } else if (status.equals("0")) {
                        group.members.removeAll(changed);
                    } else if (!header(message, "Subject").isEmpty()) {
                        group.name = header(message, "Subject").replace("\"", "");
                    }
                    answer(message, 200, "OK", null, null, from);
                    return;
                }
                break;
            case "MESSAGE":
                if (header(message, "Event").equals("SMS")) {
                    sms.add(new String[]{header(message, "X-Receiver"), body(message)});
                    answer(message, 200, "OK", null, null, from);
                    return;
                }
                if (group == null && blockedBy(target, sender)) {
                    answer(message, 403, "Forbidden", null, null, from);
                    return;
                }
                record(message, sender, target, group);
                String sendTime = header(message, "X-iTelSendTimestamp");
                if (!sendTime.isEmpty()) {
                    // it waits for its time; an edit replaces it, edit count -1 withdraws it
                    boolean withdrawn = header(message, "X-iTelEditCount").equals("-1");
                    if (withdrawn) scheduled.remove(header(message, "Call-ID"));
                    else scheduled.put(header(message, "Call-ID"), new Scheduled(Long.parseLong(sendTime), sender, target, data));
                    answer(message, withdrawn ? 200 : 100, withdrawn ? "OK" : "Trying", null, null, from);
                    return;
                }
                break;
            case "INVITE":
                if (forwarding.containsKey(target)) target = forwarding.get(target);
                if (blockedBy(target, sender)) {
                    answer(message, 403, "Forbidden", null, null, from);
                    return;
                }
                String rate = group == null && Accounts.password(target) == null && !bindings.containsKey(target) ? rate(target) : null;
                if (rate != null) {
                    callNetwork(message, sender, target, new BigDecimal(rate), from);
                    return;
                }
                break;
            default:
                break;
        }
        boolean keep = method.equals("MESSAGE");
        if (group != null) {
            if (!group.members.contains(sender)) answer(message, 403, "Forbidden", null, null, from);
            else if (fanOut(group, sender, data, keep) == 0 && keep) answer(message, 100, "Trying", null, null, from);
        } else if (Accounts.password(target) == null && !bindings.containsKey(target)) {
            answer(message, 404, "Not Found", null, null, from);
        } else if (!deliver(target, data, keep)) {
            if (keep) answer(message, 100, "Trying", null, null, from);
            else answer(message, 480, "Temporarily Unavailable", null, null, from);
            // A call to a user who is away lands in the call history as missed.
            if (method.equals("INVITE")) HttpApiServer.missedCall(sender, target);
        }
    }

    /** Sends data to a registered user; a message for one who is away waits when keep is set. */
    private boolean deliver(String user, byte[] data, boolean keep) {
        if (isRegistered(user)) {
            send(data, bindings.get(user).address);
            return true;
        }
        if (keep) waiting.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(data);
        return false;
    }

    /** Sends data to each member but the sender and returns how many were reached. */
    private int fanOut(Group group, String sender, byte[] data, boolean keep) {
        int reached = 0;
        for (String member : group.members)
            if (!member.equals(sender) && deliver(member, data, keep)) reached++;
        return reached;
    }

    private boolean blockedBy(String user, String other) {
        Set<String> list = blocked.get(user);
        return list != null && list.contains(other);
    }

    private void onRegister(String message, InetSocketAddress from) {
        String user = user(header(message, "To")), auth = header(message, "Authorization");
        String password = Accounts.password(user);
        if (password == null) {
            answer(message, 404, "Not Found", null, null, from);
            return;
        }
        String nonce = param(auth, "nonce");
        if (auth.isEmpty() || !nonces.consume(nonce)) {
            answer(message, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"switch\", nonce=\"" + nonces.issue() + "\"" + CRLF, null, from);
            return;
        }
        if (!Nonces.digest(nonce, user, password).equals(param(auth, "response"))) {
            answer(message, 403, "Forbidden", null, null, from);
            return;
        }
        String imei = header(message, "X-iTelIMEI");
        // maxExpires holds the app's phones (they send their device id) to short registrations; a plain SIP phone keeps what it asks
        int asked = Integer.parseInt(header(message, "Expires").isEmpty() ? "60" : header(message, "Expires"));
        int expires = imei.isEmpty() ? asked : Math.min(maxExpires, asked);
        Binding b = bindings.get(user);
        if (b != null && expires > 0 && !b.imei.equals(imei) && !b.address.equals(from) && b.expiry > System.currentTimeMillis()) {
            answer(message, 403, "Forbidden", "Reason: SIP;cause=403;text=\"imei not allowed\"" + CRLF, null, from);
            return;
        }
        if (expires == 0) {
            bindings.remove(user);
        } else {
            if (b == null) b = new Binding();
            b.address = from;
            b.imei = imei;
            b.callId = header(message, "Call-ID");
            b.expiry = System.currentTimeMillis() + expires * 1000L;
            String key = header(message, "X-iTelE2EKey");
            if (!key.isEmpty()) {
                b.publicKey = key.substring(0, key.indexOf(';') < 0 ? key.length() : key.indexOf(';'));
                b.seed = param(key, "seed");
            }
            bindings.put(user, b);
            String f = header(message, "From");
            names.put(user, f.startsWith("\"") && f.indexOf('"', 1) > 0 ? f.substring(1, f.indexOf('"', 1)) : "");
        }
        StringBuilder config = new StringBuilder();
        for (Map.Entry<String, String> e : settings.entrySet())
            config.append(config.length() == 0 ? "" : ";").append(e.getKey()).append('=').append(e.getValue());
        answer(message, 200, "OK", "Expires: " + expires + CRLF + contactOf(message)
                + (config.length() > 0 ? "X-iTelSettings: " + config + CRLF : ""), null, from);
        List<byte[]> held = expires > 0 ? waiting.remove(user) : null;
        if (held != null) for (byte[] data : held) send(data, from);
    }

    private static String contactOf(String message) {
        String contact = header(message, "Contact");
        return contact.isEmpty() ? "" : "Contact: " + contact + CRLF;
    }

    /** Balance and rate: the INFO a user sends to their own address. */
    private void onSelfInfo(String message, String sender, InetSocketAddress from) {
        String content = body(message);
        if (content.startsWith("iTelSwitchPlus:Balance")) {
            answer(message, 200, "OK", "Content-Type: text/plain" + CRLF,
                    "iTelSwitchPlus:Balance: " + balances.getOrDefault(sender, "0.00"), from);
        } else if (content.startsWith("iTelSwitchPlus:DialedNumber:")) {
            String rate = rate(content.substring(28));
            if (rate == null) answer(message, 404, "Not Found", null, null, from);
            else answer(message, 200, "OK", "Content-Type: text/plain" + CRLF, "iTelSwitchPlus:Rate: " + rate, from);
        } else {
            answer(message, 400, "Bad Request", null, null, from);
        }
    }

    /** The tariff's price of a minute to number (by its longest prefix that has one), or null. */
    private String rate(String number) {
        String digits = number.replaceAll("\\D", ""), rate = null;
        for (int n = digits.length(); n > 0 && rate == null; n--) rate = rates.get(digits.substring(0, n));
        return rate;
    }

    /**
     * Puts a call through to the phone network when the caller's balance pays a minute (else 402):
     * the called phone rings, answers with its voice address, and hangs up after a while, or when
     * the minutes the balance pays are over, unless the caller ended the call first.
     */
    private void callNetwork(String invite, String caller, String number, BigDecimal rate, InetSocketAddress from) throws SocketException {
        BigDecimal balance = new BigDecimal(balances.getOrDefault(caller, "0.00"));
        if (balance.compareTo(rate) < 0) {
            answer(invite, 402, "Payment Required", null, null, from);
            return;
        }
        NetworkCall call = new NetworkCall(invite, caller, number, rate, from);
        networkCalls.put(call.callId, call);
        answer(call.invite, 180, "Ringing", null, null, from);
        long paid = balance.divideToIntegralValue(rate).longValue() * 60000;
        Thread phone = new Thread(() -> {
            try {
                Thread.sleep(RING_MS);
                if (networkCalls.get(call.callId) != call) return;
                call.answeredAt = System.currentTimeMillis();
                Thread voice = new Thread(call, "SwitchServer voice");
                voice.setDaemon(true);
                voice.start();
                answer(call.invite, 200, "OK", "Content-Type: application/sdp" + CRLF, call.sdp(), from);
                Thread.sleep(Math.min(TALK_MS, paid));
                if (!endNetworkCall(call, "the called phone")) return;
                send("BYE sip:" + caller + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bK"
                        + random.nextInt(1000000) + CRLF + "From: " + header(call.invite, "To") + CRLF + "To: " + header(call.invite, "From")
                        + CRLF + "Call-ID: " + call.callId + CRLF + "CSeq: 1 BYE" + CRLF + "Content-Length: 0" + CRLF + CRLF, from);
            } catch (InterruptedException e) {
                // the switch stops
            }
        }, "SwitchServer network call");
        phone.setDaemon(true);
        phone.start();
    }

    /** The caller's requests within a call to the phone network. */
    private void onNetworkCall(NetworkCall call, String method, String message, InetSocketAddress from) {
        switch (method) {
            case "ACK":
                return;
            case "INVITE":
                // an INVITE sent again rings on; once answered a new offer (hold) is taken
                if (call.answeredAt == 0) answer(call.invite, 180, "Ringing", null, null, from);
                else answer(tagged(message, param(header(call.invite, "To"), "tag")), 200, "OK", "Content-Type: application/sdp" + CRLF, call.sdp(), from);
                return;
            case "CANCEL":
                answer(message, 200, "OK", null, null, from);
                if (call.answeredAt == 0 && endNetworkCall(call, "the caller")) answer(call.invite, 487, "Request Terminated", null, null, from);
                return;
            default:
                answer(message, 200, "OK", null, null, from);
                if (method.equals("BYE")) endNetworkCall(call, "the caller");
        }
    }

    /** Ends a call to the phone network once: the minutes begun since the answer are charged to the caller. */
    private boolean endNetworkCall(NetworkCall call, String by) {
        if (!networkCalls.remove(call.callId, call)) return false;
        call.voice.close();
        String charged = "not answered";
        if (call.answeredAt > 0) {
            long minutes = Math.max(1, ((System.currentTimeMillis() - call.answeredAt) / 1000 + 59) / 60);
            BigDecimal cost = call.rate.multiply(BigDecimal.valueOf(minutes));
            String left = balances.compute(call.caller, (u, balance) -> new BigDecimal(balance == null ? "0.00" : balance).subtract(cost)
                    .setScale(2, RoundingMode.HALF_UP).toPlainString());
            charged = minutes + " min at " + call.rate + " charged, balance " + left + ", " + call.packets + " voice packets"
                    + (call.keys.length() == 0 ? "" : ", keys " + call.keys);
        }
        System.out.println("SwitchServer: call from " + call.caller + " to " + call.number + " ended by " + by + ": " + charged);
        return true;
    }

    /** The request with the called side's To tag, which its answers carry. */
    private static String tagged(String request, String tag) {
        return header(request, "To").contains("tag=") ? request : request.replaceFirst("(?i)\r\nTo:[^\r\n]*", "$0;tag=" + tag);
    }

    /** *22*2# asks, *22*number*1# sets and *22*0# clears where calls to the user go. */
    private void onForwarding(String message, String sender, String code, InetSocketAddress from) {
        if (code.endsWith("*1#")) forwarding.put(sender, code.substring(4, code.length() - 3));
        else if (code.equals("*22*0#")) forwarding.remove(sender);
        answer(message, 200, "OK", "X-iTelForwarding: " + forwarding.getOrDefault(sender, "") + CRLF, null, from);
    }

    private void record(String message, String sender, String target, Group group) {
        String content = body(message), callId = header(message, "Call-ID"), edit = header(message, "X-iTelEditCount");
        if (content.isEmpty() && edit.isEmpty()) return;
        for (Record r : history) {
            if (!r.callId.equals(callId)) continue;
            // a request sent again is kept once
            if (edit.isEmpty()) return;
            r.editCount = Integer.parseInt(edit);
            if (r.editCount == -1) r.status = 4;
            else r.content = content;
            return;
        }
        Record r = new Record();
        r.from = sender;
        r.to = target;
        r.groupId = group == null ? "-1" : group.id;
        r.callId = callId;
        r.content = content;
        r.info = header(message, "X-iTelInfo");
        r.fromTag = param(header(message, "From"), "tag");
        r.multiPart = header(message, "X-iTelMultiPartIM");
        r.future = header(message, "X-iTelSendTimestamp");
        String time = header(message, "Timestamp"), burn = header(message, "X-iTelBurnAfter");
        r.timestamp = time.isEmpty() ? System.currentTimeMillis() : Long.parseLong(time.trim());
        if (!burn.isEmpty()) r.burn = Integer.parseInt(burn.trim());
        if (!edit.isEmpty()) r.editCount = Integer.parseInt(edit.trim());
        history.add(r);
    }

    private void groupKeys(Group group) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            byte[] seed = new byte[16];
            random.nextBytes(seed);
            group.publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            group.privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
            group.seed = Base64.getEncoder().encodeToString(seed);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ binary TLV

    /** Attributes of a packet in order: type, value. */
    static List<Object[]> attributes(byte[] packet) {
        List<Object[]> list = new ArrayList<>();
        int length = Math.min((packet[2] & 0xff) << 8 | packet[3] & 0xff, packet.length);
        for (int at = 4; at + 4 <= length; ) {
            int type = (packet[at] & 0xff) << 8 | packet[at + 1] & 0xff;
            int size = (packet[at + 2] & 0xff) << 8 | packet[at + 3] & 0xff;
            at += 4;
            if (size > length - at) break;
            list.add(new Object[]{type, Arrays.copyOfRange(packet, at, at + size)});
            at += size;
        }
        return list;
    }

    static String text(List<Object[]> attributes, int type) {
        for (Object[] a : attributes)
            if ((int) a[0] == type) return new String((byte[]) a[1], StandardCharsets.UTF_8);
        return null;
    }

    static final class Tlv {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int type;

        Tlv(int type) {
            this.type = type;
            out.write(0);
            out.write(type);
            out.write(0);
            out.write(0);
        }

        Tlv add(int type, byte[] value) {
            out.write(type >> 8);
            out.write(type);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        Tlv add(int type, String value) {
            return add(type, value.getBytes(StandardCharsets.UTF_8));
        }

        Tlv number(int type, int value) {
            return add(type, new byte[]{(byte) (value >> 8), (byte) value});
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            b[2] = (byte) (b.length >> 8);
            b[3] = (byte) b.length;
            return b;
        }
    }

    private String newTlvNonce(String user) {
        String nonce = nonces.issue();
        tlvNonces.put(nonce, user + "|" + (System.currentTimeMillis() + 60000));
        return nonce;
    }

    /**
     * True when the packet carries a nonce this switch gave the user within the last minute and the
     * digest of nonce + user + password, as hex text or as the 16 raw bytes.
     */
    private boolean signed(List<Object[]> attributes, String user) {
        String nonce = text(attributes, 5), issued = nonce == null ? null : tlvNonces.get(nonce), password = Accounts.password(user);
        if (issued == null || password == null || !issued.startsWith(user + "|")) return false;
        if (Long.parseLong(issued.substring(user.length() + 1)) < System.currentTimeMillis()) return false;
        byte[] sig = null;
        for (Object[] a : attributes) if ((int) a[0] == 2) sig = (byte[]) a[1];
        String expected = Nonces.digest(nonce, user, password);
        if (sig == null) return false;
        StringBuilder hex = new StringBuilder();
        for (byte b : sig) hex.append(String.format("%02x", b));
        return expected.equalsIgnoreCase(new String(sig, StandardCharsets.US_ASCII)) || expected.equals(hex.toString());
    }

    private void onTlv(byte[] packet, InetSocketAddress from) {
        int type = (packet[0] & 0xff) << 8 | packet[1] & 0xff;
        List<Object[]> a = attributes(packet);
        String user = text(a, 1);
        if (user == null) return;
        switch (type) {
            case 100:
            case 102: {
                String pin = pins.computeIfAbsent(user, u -> String.format("%04d", random.nextInt(10000)));
                System.out.println("SwitchServer: PIN for " + user + ": " + pin);
                send(new Tlv(type).number(3, 0).bytes(), from);
                return;
            }
            case 101: {
                String pin = text(a, 101), expected = pins.get(user);
                if (expected != null && expected.equals(pin)) {
                    // the PIN stays: the app sends its packet again, and the repeat is accepted too
                    Accounts.put(user, pin);
                    send(new Tlv(101).number(3, 1).bytes(), from);
                } else {
                    send(new Tlv(101).number(3, 0).add(4, "Invalid PIN").bytes(), from);
                }
                return;
            }
            case 103:
                pins.remove(user);
                return;
            case 0x31:
                onSearch(a, from);
                return;
            case 0x33:
                // the DID forward call: set (1) for a user who holds a number
                send(new Tlv(0x33).number(3, HttpApiServer.dids.containsKey(user) ? 1 : 0).bytes(), from);
                return;
            default:
                break;
        }
        // The rest need the user's password: without a nonce they get one.
        if (text(a, 5) == null) {
            Tlv challenge = new Tlv(type).add(5, newTlvNonce(user));
            String buddy = text(a, 160), group = text(a, 161);
            if (buddy != null) challenge.add(160, buddy);
            if (group != null) challenge.add(161, group);
            if (type == 0x27) challenge.number(0x17, blockPackets(user).size());
            send(challenge.bytes(), from);
            return;
        }
        boolean ok = signed(a, user);
        switch (type) {
            case 0x25:
            case 0x2B: {
                String number = text(a, 0x20);
                if (ok && number != null) {
                    Set<String> list = blocked.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
                    if (type == 0x25) list.add(number);
                    else list.remove(number);
                }
                send(new Tlv(type).number(3, ok ? 1 : 0).bytes(), from);
                return;
            }
            case 0x27: {
                if (!ok) return;
                List<Tlv> list = blockPackets(user);
                byte[] missing = null;
                for (Object[] x : a) if ((int) x[0] == 0x21) missing = (byte[]) x[1];
                for (int i = 0; i < list.size(); i++)
                    if (missing == null || i + 1 == ((missing[0] & 0xff) | (missing[1] & 0xff) << 8)) send(list.get(i).bytes(), from);
                return;
            }
            case 0x2D:
            case 0x2F:
                onVerification(type, a, user, ok, from);
                return;
            case 0x62:
                if (ok) onHistory(a, user, from);
                return;
            case 0x6E:
                if (ok) onKeys(a, user, from);
                return;
            default:
                break;
        }
    }

    /** The user's block list, a few numbers to a packet, numbered from 1. */
    private List<Tlv> blockPackets(String user) {
        List<Tlv> list = new ArrayList<>();
        List<String> numbers = new ArrayList<>(blocked.getOrDefault(user, ConcurrentHashMap.newKeySet()));
        for (int i = 0; i == 0 || i < numbers.size(); i += 20) {
            Tlv t = new Tlv(0x27).number(0x18, list.size() + 1);
            for (String n : numbers.subList(i, Math.min(i + 20, numbers.size()))) t.add(0x20, n);
            list.add(t);
        }
        return list;
    }

    /** 0x2D sends a code to the phone (39) or e-mail (38); 0x2F checks it (41 or 40). */
    private void onVerification(int type, List<Object[]> a, String user, boolean ok, InetSocketAddress from) {
        String target = text(a, 39) != null ? text(a, 39) : text(a, 38);
        if (ok && type == 0x2D && target != null) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(target, code);
            System.out.println("SwitchServer: verification code for " + target + ": " + code);
        } else if (ok && type == 0x2F) {
            String code = text(a, 41) != null ? text(a, 41) : text(a, 40);
            ok = code != null && code.equals(codes.get(target));
            if (ok) codes.remove(target);
        }
        send(new Tlv(type).number(3, ok ? 1 : 0).bytes(), from);
    }

    /** Messages of the user with peer (61, or "-1" for all) before the end time (67), in group 63 if given. */
    private void onHistory(List<Object[]> a, String user, InetSocketAddress from) {
        String peer = text(a, 61), end = text(a, 67), group = text(a, 63);
        long before = Long.MAX_VALUE;
        try {
            // -1 asks for the latest messages
            if (end != null && !end.trim().isEmpty() && Long.parseLong(end.trim()) >= 0) before = Long.parseLong(end.trim());
        } catch (NumberFormatException e) {
            // an end time that is not a number leaves out nothing
        }
        List<Tlv> packets = new ArrayList<>();
        Tlv current = null;
        for (Record r : history) {
            Group g = groups.get(r.groupId);
            boolean mine = g != null ? g.members.contains(user) : r.from.equals(user) || r.to.equals(user);
            boolean withPeer = group != null && !group.isEmpty() ? r.groupId.equals(group)
                    : peer == null || peer.equals("-1") || r.from.equals(peer) || r.to.equals(peer);
            if (!mine || !withPeer || r.timestamp >= before) continue;
            if (current == null || current.size() > 900) packets.add(current = new Tlv(0x62));
            if (!r.multiPart.isEmpty()) current.add(68, r.multiPart);
            if (r.editCount != 0) current.number(69, r.editCount);
            if (r.burn >= 0) current.number(71, r.burn);
            current.add(61, r.from).add(62, r.to).add(64, r.content).add(65, r.callId).add(66, "" + r.timestamp)
                    .number(3, r.status).add(63, r.groupId).add(163, r.info).add(216, r.callId + ";" + r.timestamp + ";" + r.fromTag)
                    .add(70, r.future.isEmpty() ? "" + r.timestamp : r.future);
        }
        if (packets.isEmpty()) packets.add(new Tlv(0x62));
        for (int i = 0; i < packets.size(); i++) {
            Tlv t = new Tlv(0x62).number(23, packets.size()).number(24, i + 1);
            byte[] records = packets.get(i).bytes();
            t.out.write(records, 4, records.length - 4);
            send(t.bytes(), from);
        }
    }

    /** A buddy's (160) public key and seed, or a group's (161) keys for one of its members. */
    private void onKeys(List<Object[]> a, String user, InetSocketAddress from) {
        String buddy = text(a, 160), groupId = text(a, 161);
        if (buddy != null) {
            Binding b = bindings.get(buddy);
            if (b == null || b.publicKey == null) return;
            send(new Tlv(0x6E).add(162, b.publicKey).add(163, b.seed).add(160, buddy).bytes(), from);
        } else if (groupId != null) {
            Group g = groups.get(groupId);
            if (g == null || g.privateKey == null || !g.members.contains(user)) return;
            send(new Tlv(0x6E).add(162, g.publicKey).add(163, g.seed).add(161, g.id).add(164, g.privateKey).bytes(), from);
        }
    }

    /** Users who registered whose number or name holds the query (0x30): 0x20 number, 0x32 name each. */
    private void onSearch(List<Object[]> a, InetSocketAddress from) {
        String query = text(a, 0x30);
        if (query == null) return;
        Tlv t = new Tlv(0x31).add(0x30, query);
        String q = query.toLowerCase();
        for (Map.Entry<String, String> e : names.entrySet())
            if (!q.isEmpty() && (e.getKey().contains(q) || e.getValue().toLowerCase().contains(q)) && t.size() < 1200)
                t.add(0x20, e.getKey()).add(0x32, e.getValue());
        send(t.bytes(), from);
    }
}
