/*
 * Drives a three-member group video conference end to end against the app under Robolectric. Two
 * WebSocket members log in beside the app and script the other phones. start() prepares a
 * logged-in 7001 whose group 4242 already exists, and waits for the app's signalling to register
 * before the members connect. Each test then triggers the app, sends the members' signalling, and
 * waits on members' inboxes or the app's screen and database for the effects, in the order the
 * conference protocol needs.
 */
package com.elvalio.itelmobiledialer.dialer.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.websocket.WebSocketSignallingManager;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.Accounts;
import standin.Nonces;

/**
 * The group conference of group 4242 between three users: the app (7001, from its start) and two
 * members on other phones (7002, 7003), each on its own connection to the conference stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    /**
     * Kept as a String for the app's database calls; in() parses it to the number 4242 for the
     * "gid" field.
     */
    private static final String GROUP = "4242";
    private AppHost host;
    private Member b, c;

    /** A member on another phone: logs in (401 challenge, then the MD5 answer) and keeps what reaches it. */
    final class Member extends WebSocketClient {
        final String uid, password;
        /**
         * Filled on the WebSocket thread and drained by await on the test thread, so both touch it
         * only under its own lock.
         */
        final List<JsonObject> received = new ArrayList<>();

        /**
         * Puts the account before connecting so the login can succeed; it then sends a login with
         * an empty nonce and blocks until the non-challenge login reply, so a constructed Member
         * is already logged in.
         */
        Member(String uid, String password) throws Exception {
            super(new URI(host.conference.url()));
            this.uid = uid;
            this.password = password;
            Accounts.put(uid, password);
            connectBlocking();
            send(object("type", 0, "uid", uid, "nonce", ""));
            awaitReply(0);
        }

        @Override
        public void onMessage(String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            // The 401 challenge is answered here and never stored, so awaitReply(0) in the
            // constructor only sees the final login reply.
            if (m.has("nonce") && m.get("sts").getAsInt() == 401) {
                String nonce = m.get("nonce").getAsString();
                send(object("type", 0, "uid", uid, "nonce", nonce, "pass", Nonces.digest(nonce, uid, password)));
                return;
            }
            synchronized (received) {
                received.add(m);
            }
        }

        /** The first message that matches, taken out; the app runs meanwhile. */
        JsonObject await(Predicate<JsonObject> test) {
            // A one-slot array because the lambda cannot assign a local; the first match in
            // arrival order wins and is removed, so a later await cannot see the same message
            // again.
            JsonObject[] found = new JsonObject[1];
            host.waitUntil(uid + "'s message", () -> {
                synchronized (received) {
                    for (JsonObject m : received) if (found[0] == null && test.test(m)) found[0] = m;
                    // Before any match found[0] is null, so this removal changes nothing.
                    received.remove(found[0]);
                }
                return found[0] != null;
            }, 20000);
            return found[0];
        }

        JsonObject awaitType(int type) {
            return await(m -> m.has("type") && m.get("type").getAsInt() == type);
        }

        JsonObject awaitReply(int rType) {
            return await(m -> m.has("rType") && m.get("rType").getAsInt() == rType);
        }

        /**
         * Pairs are key, value, key, value: in(250, "to", "7001") gives {"type":250,"uid":<this
         * member>,"gid":4242,"to":"7001"}.
         */
        JsonObject in(int type, String... pairs) {
            JsonObject m = object("type", type, "uid", uid, "gid", Long.parseLong(GROUP));
            for (int i = 0; i < pairs.length; i += 2) m.addProperty(pairs[i], pairs[i + 1]);
            return m;
        }

        /** An offer as a phone's peer connection makes it, to one member. */
        void offer(String to) {
            // The body carries both an audio and a video media line, with video and mic set to 1.
            JsonObject body = object("wbRtcMsgType", "sdp", "video", 1, "mic", 1);
            body.add("wbRtcMsg", object("type", "offer", "sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
            JsonObject m = in(250, "to", to);
            m.add("body", body);
            send(m);
        }

        void send(JsonObject m) {
            send(m.toString());
        }

        /**
         * The empty callbacks mean a dropped connection shows up only as an await that never
         * matches within its timeout.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Same alternating layout as in(), but each value must be a Number or a String; any other type
     * fails the String cast.
     */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) o.addProperty((String) pairs[i], (Number) pairs[i + 1]);
            else o.addProperty((String) pairs[i], (String) pairs[i + 1]);
        }
        return o;
    }

    /**
     * Collects the "mem" of each element of the reply's body array, in order.
     */
    private static List<String> members(JsonObject reply) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < reply.getAsJsonArray("body").size(); i++)
            numbers.add(reply.getAsJsonArray("body").get(i).getAsJsonObject().get("mem").getAsString());
        return numbers;
    }

    /** 7001 signed up before and is in group 4242 with the two others. */
    @Before
    public void start() throws Exception {
        host = new AppHost();
        Accounts.put("7001", "secret1");
        // Stored credentials let the launched app log in as 7001 on its own.
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", "7001").putString("password", "secret1").commit();
        // Members are given as one semicolon-separated string.
        DataHelper.getInstance(host.app).createGroup(GROUP, "Friends", "7001;7002;7003", 1, null, 0);
        DataHelper.getInstance(host.app).createSystemMessage("made" + GROUP, GROUP, "You have started a group", 0, System.currentTimeMillis());
        host.grantAll().launch();
        host.waitUntil("the main screen", () -> host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
        // Members connect only after this, so the app is already registered at the conference
        // server when invitations and joins arrive.
        host.waitUntil("the conference server's login", () -> WebSocketSignallingManager.getConnectionState()
                == WebSocketSignallingManager.WebSocketConnectionState.REGISTERED, 20000);
        b = new Member("7002", "secret2");
        c = new Member("7003", "secret3");
    }

    @After
    public void stop() throws Exception {
        // Members close before the app stops.
        b.closeBlocking();
        c.closeBlocking();
        host.stop();
    }

    @Test
    public void aGroupsConferenceIsJoinedLeftAndEnded() {
        host.tab("Chats");
        host.tap("Friends");
        host.waitFor(ChatWindowActivity.class, 10000);
        host.tap("btnVideoCall");
        AVConferenceCallActivity call = host.waitFor(AVConferenceCallActivity.class, 10000);

        // The others are invited; 7002 joins and calls the app, then 7003 joins and calls both.
        assertEquals("7001", b.awaitType(201).get("uid").getAsString());
        // Both others must be invited before 7002 joins; 7003's invitation is only consumed here.
        c.awaitType(201);
        b.send(b.in(203));
        assertTrue(members(b.awaitReply(203)).contains("7001"));
        b.offer("7001");
        // The app must send back an sdp message of type 250 whose inner description type is
        // "answer".
        assertEquals("answer", b.await(m -> m.has("type") && m.get("type").getAsInt() == 250
                && m.getAsJsonObject("body").get("wbRtcMsgType").getAsString().equals("sdp")).getAsJsonObject("body").getAsJsonObject("wbRtcMsg").get("type").getAsString());
        c.send(c.in(203));
        List<String> inCall = members(c.awaitReply(203));
        assertTrue(inCall.contains("7001") && inCall.contains("7002"));
        c.offer("7001");
        c.offer("7002");
        // The server relays 7003's offer to 7002 as a type 250 message from uid 7003; 7002 never
        // answers it, and the test only checks that it arrives.
        b.await(m -> m.has("type") && m.get("type").getAsInt() == 250 && m.get("uid").getAsString().equals("7003"));
        // The screen's peers map is keyed by member number, so both numbers must show up there.
        host.waitUntil("both members on the screen", () -> call.peers.containsKey("7002") && call.peers.containsKey("7003"), 20000);

        // 7002 leaves: the app drops its tile and 7003 is told.
        b.send(b.in(204));
        // Type 206 with sub 1 tells a remaining member who left; the uid field names the leaver.
        assertEquals("7002", c.await(m -> m.has("type") && m.get("type").getAsInt() == 206 && m.get("sub").getAsInt() == 1).get("uid").getAsString());
        host.waitUntil("7002's tile gone", () -> !call.peers.containsKey("7002") && call.peers.containsKey("7003"), 20000);

        // The app ends its call; with one member left the conference ends for everyone.
        host.tap("endCallButton");
        // 7003 gets type 206 with sub 2, while 7002, who had already left, gets type 205.
        c.await(m -> m.has("type") && m.get("type").getAsInt() == 206 && m.get("sub").getAsInt() == 2);
        b.awaitType(205);
        host.waitUntil("the duration in the group's chat", () -> {
            // try-with-resources closes each poll's cursor; a row counts once its messagecontent
            // starts with the duration text.
            try (Cursor messages = GroupMessageDatabase.GroupMessageQuery.searchGroupMessages(GROUP, false, "")) {
                while (messages.moveToNext())
                    if (messages.getString(messages.getColumnIndex("messagecontent")).startsWith("Last conference call duration was")) return true;
            }
            return false;
        }, 20000);
    }

    @Test
    public void acceptingAConferenceThatEndedIsRefused() {
        // 7002 starts the group's conference: the app rings with the incoming screen.
        JsonObject create = b.in(200);
        // The create message of type 200 lists every group member, 7002 included, as {"mem":
        // number} objects.
        JsonArray listed = new JsonArray();
        for (String member : new String[]{"7001", "7002", "7003"}) listed.add(object("mem", member));
        create.add("body", listed);
        b.send(create);
        // The app has to open the incoming screen from this message alone, without any tap.
        AVConferenceCallActivity ringing = host.waitFor(AVConferenceCallActivity.class, 10000);

        // 7002 gives up before anyone answers: the conference ends and the screen closes.
        b.send(b.in(204));
        // After 7002 leaves, no one remains, so the screen must finish on its own.
        host.waitUntil("the ringing screen closed", ringing::isDestroyed, 10000);

        // Accept on the notification left behind joins a conference that no longer runs.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Needs notification 40006 to still be posted; the Intent saved in its first action's
        // PendingIntent is started directly, in place of a tap on Accept.
        Intent accept = shadowOf(shadowOf(notifications).getNotification(40006).actions[0].actionIntent).getSavedIntent();
        host.app.startActivity(accept);
        // Joining a conference that has ended must show this exact toast and then close the call
        // screen.
        host.waitUntil("the refusal", () -> "Joining to the group call failed".equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.waitUntil("the screen closed", () -> !(host.top() instanceof AVConferenceCallActivity), 10000);
    }
}
