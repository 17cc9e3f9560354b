package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the WebSocket IM and conference server that SIPProvider.imServerInfo names, on
 * 127.0.0.1. Requests carry "type", replies "rType" and "sts" (200 done).
 * <p>
 * Login (0): a login whose nonce is not the one issued gets 401 with a fresh nonce; then "pass"
 * must be MD5(nonce + uid + password) of the account in Accounts. Presence (1) is kept and comes
 * back with the next login as "av" and "nt". Inter-terminal messages (49) go to the user's other
 * connections. Conferences, one per group id "gid": create (200) lists the members and invites
 * them (201), running calls (202) are those the user is listed in, join (203) answers the members
 * in the call and how long it runs ("dur", seconds), leave (204) tells the others (206 sub 1); when
 * one member is left the call ends (206 sub 2 to that member, 205 to all listed). Members (207)
 * adds and invites more. Media state (209) and SDP/ICE (250) are relayed only among members who
 * joined, 250 only to its "to"; without a gid they go to "to" (one-to-one calls). Keepalive (211)
 * answers whether the user is still in the call.
 */
public final class ConferenceServer extends WebSocketServer {
    private final Nonces nonces = new Nonces();
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> issued = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> presence = new ConcurrentHashMap<>();
    private final Map<String, Conference> conferences = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private static final class Conference {
        final Set<String> listed = ConcurrentHashMap.newKeySet(), joined = ConcurrentHashMap.newKeySet();
        final long start = System.currentTimeMillis();
        int video;
    }

    public ConferenceServer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await();
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        users.remove(conn);
        issued.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("conference stand-in: " + e);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        int type = m.get("type").getAsInt();
        String uid = users.get(conn);
        if (type == 0) {
            login(conn, m);
            return;
        }
        if (uid == null)
            return;
        String gid = m.has("gid") ? m.get("gid").getAsString() : null;
        Conference c = gid == null ? null : conferences.get(gid);
        boolean joined = c != null && c.joined.contains(uid);
        switch (type) {
            case 1:
                presence.put(uid, m.getAsJsonObject("body"));
                send(conn, reply(1, 200));
                break;
            case 49:
                for (Map.Entry<WebSocket, String> e : users.entrySet())
                    if (e.getValue().equals(uid) && e.getKey() != conn)
                        send(e.getKey(), m);
                break;
            case 200:
                if (c != null) {
                    send(conn, reply(200, 409));
                    break;
                }
                c = new Conference();
                c.video = m.has("video") ? m.get("video").getAsInt() : 1;
                for (JsonElement e : m.getAsJsonArray("body"))
                    c.listed.add(e.getAsJsonObject().get("mem").getAsString());
                c.listed.add(uid);
                c.joined.add(uid);
                conferences.put(gid, c);
                JsonObject created = reply(200, 200);
                created.add("gid", m.get("gid"));
                send(conn, created);
                invite(c, gid, uid, c.listed);
                break;
            case 202: {
                JsonArray running = new JsonArray();
                for (Map.Entry<String, Conference> e : conferences.entrySet())
                    if (e.getValue().listed.contains(uid))
                        running.add(object("gid", e.getKey()));
                JsonObject answer = reply(202, 200);
                answer.add("body", running);
                send(conn, answer);
                break;
            }
            case 203:
                if (c == null || !c.listed.contains(uid)) {
                    send(conn, reply(203, 404));
                    break;
                }
                c.joined.add(uid);
                JsonArray members = new JsonArray();
                for (String member : c.joined)
                    members.add(object("mem", member));
                JsonObject answer = reply(203, 200);
                answer.add("gid", m.get("gid"));
                answer.addProperty("dur", (System.currentTimeMillis() - c.start) / 1000);
                answer.add("body", members);
                send(conn, answer);
                break;
            case 204:
                send(conn, reply(204, joined ? 200 : 404));
                if (joined)
                    leave(c, gid, uid);
                break;
            case 207:
                if (c == null) {
                    send(conn, reply(207, 404));
                    break;
                }
                Set<String> added = ConcurrentHashMap.newKeySet();
                for (JsonElement e : m.getAsJsonArray("body"))
                    if (c.listed.add(e.getAsJsonObject().get("mem").getAsString()))
                        added.add(e.getAsJsonObject().get("mem").getAsString());
                send(conn, reply(207, 200));
                invite(c, gid, uid, added);
                break;
            case 209:
                if (joined) {
                    for (String member : c.joined)
                        if (!member.equals(uid))
                            sendTo(member, m);
                } else if (gid == null && m.has("to")) {
                    sendTo(m.get("to").getAsString(), m);
                }
                break;
            case 211:
                send(conn, reply(211, joined ? 200 : 404));
                break;
            case 250:
                String to = m.has("to") ? m.get("to").getAsString() : null;
                if (to != null && (gid == null || joined && c.joined.contains(to)))
                    sendTo(to, m);
                break;
            default:
                break;
        }
    }

    /** A login without the issued nonce is challenged (401); a wrong digest is refused (403). */
    private void login(WebSocket conn, JsonObject m) {
        String uid = m.get("uid").getAsString(), password = Accounts.password(uid);
        String nonce = m.has("nonce") ? m.get("nonce").getAsString() : "";
        if (!nonce.equals(issued.get(conn)) || !nonces.consume(nonce)) {
            String fresh = nonces.issue();
            issued.put(conn, fresh);
            JsonObject challenge = reply(0, 401);
            challenge.addProperty("nonce", fresh);
            send(conn, challenge);
            return;
        }
        issued.remove(conn);
        if (password == null || !Nonces.digest(nonce, uid, password).equals(m.get("pass").getAsString())) {
            JsonObject refused = reply(0, 403);
            refused.addProperty("desc", "wrong user or password");
            send(conn, refused);
            return;
        }
        users.put(conn, uid);
        JsonObject welcome = reply(0, 200);
        JsonObject body = presence.get(uid);
        if (body != null) {
            String[] names = {"available", "away", "busy", "offline", "donotdisturb"};
            int av = body.has("av") ? body.get("av").getAsInt() : 0;
            welcome.addProperty("av", names[av >= 0 && av < names.length ? av : 0]);
            if (body.has("nt"))
                welcome.add("nt", body.get("nt"));
        }
        send(conn, welcome);
    }

    private void invite(Conference c, String gid, String from, Set<String> members) {
        JsonObject invitation = object("gid", gid);
        invitation.addProperty("type", 201);
        invitation.addProperty("uid", from);
        invitation.addProperty("video", c.video);
        for (String member : members)
            if (!member.equals(from))
                sendTo(member, invitation);
    }

    private void leave(Conference c, String gid, String uid) {
        c.joined.remove(uid);
        JsonObject left = object("gid", gid);
        left.addProperty("type", 206);
        left.addProperty("sub", 1);
        left.addProperty("uid", uid);
        for (String member : c.joined)
            sendTo(member, left);
        if (c.joined.size() > 1)
            return;
        conferences.remove(gid);
        JsonObject ended = object("gid", gid);
        ended.addProperty("type", 206);
        ended.addProperty("sub", 2);
        ended.addProperty("uid", uid);
        for (String member : c.joined)
            sendTo(member, ended);
        JsonObject terminated = object("gid", gid);
        terminated.addProperty("type", 205);
        JsonObject duration = new JsonObject();
        duration.addProperty("dur", (System.currentTimeMillis() - c.start) / 1000);
        terminated.add("body", duration);
        for (String member : c.listed)
            sendTo(member, terminated);
    }

    private void sendTo(String uid, JsonObject m) {
        for (Map.Entry<WebSocket, String> e : users.entrySet())
            if (e.getValue().equals(uid))
                send(e.getKey(), m);
    }

    private static JsonObject reply(int rType, int sts) {
        JsonObject o = new JsonObject();
        o.addProperty("rType", rType);
        o.addProperty("sts", sts);
        return o;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static void send(WebSocket conn, JsonObject m) {
        if (conn.isOpen())
            conn.send(m.toString());
    }
}
