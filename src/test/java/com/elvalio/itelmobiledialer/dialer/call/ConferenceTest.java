package com.elvalio.itelmobiledialer.dialer.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.ims.chatWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.ConferenceServer;
import standin.Nonces;
import standin.SwitchServer;

/**
 * The group conference between three users of group 4242: the app (7001, its DialerService
 * registered with the switch stand-in and logged in to the conference stand-in) and two members
 * on other phones (7002, 7003), each on its own connection to the conference stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private static final String GROUP = "4242";
    private SwitchServer switchServer;
    private ConferenceServer conference;
    private Application app;
    private Member b, c;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** A member on another phone: logs in (401 challenge, then the MD5 answer) and keeps what reaches it. */
    final class Member extends WebSocketClient {
        final String uid, password;
        final List<JsonObject> received = new ArrayList<>();

        Member(String uid, String password) throws Exception {
            super(new URI(conference.url()));
            this.uid = uid;
            this.password = password;
            connectBlocking();
            send(object("type", 0, "uid", uid, "nonce", ""));
            await(m -> m.has("rType") && m.get("rType").getAsInt() == 0 && m.get("sts").getAsInt() == 200);
        }

        @Override
        public void onMessage(String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            if (m.has("nonce") && m.get("sts").getAsInt() == 401) {
                String nonce = m.get("nonce").getAsString();
                send(object("type", 0, "uid", uid, "nonce", nonce, "pass", Nonces.digest(nonce, uid, password)));
            }
            synchronized (received) {
                received.add(m);
            }
        }

        /** The first message that matches, taken out; the app runs meanwhile. */
        JsonObject await(java.util.function.Predicate<JsonObject> test) throws InterruptedException {
            JsonObject[] found = new JsonObject[1];
            waitFor(() -> {
                synchronized (received) {
                    for (JsonObject m : received) if (test.test(m)) found[0] = m;
                    if (found[0] != null) received.remove(found[0]);
                }
                return found[0] != null;
            });
            return found[0];
        }

        JsonObject awaitType(int type) throws InterruptedException {
            return await(m -> m.has("type") && m.get("type").getAsInt() == type);
        }

        JsonObject awaitReply(int rType) throws InterruptedException {
            return await(m -> m.has("rType") && m.get("rType").getAsInt() == rType);
        }

        /** An offer as a phone's peer connection makes it, to one member. */
        void offer(String to) {
            JsonObject sdp = object("type", "offer", "sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
            JsonObject body = object("wbRtcMsgType", "sdp", "video", 1, "mic", 1);
            body.add("wbRtcMsg", sdp);
            JsonObject m = object("type", 250, "uid", uid, "to", to, "gid", Long.parseLong(GROUP));
            m.add("body", body);
            send(m.toString());
        }

        void send(JsonObject m) {
            send(m.toString());
        }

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

    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) o.addProperty((String) pairs[i], (Number) pairs[i + 1]);
            else o.addProperty((String) pairs[i], (String) pairs[i + 1]);
        }
        return o;
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh process: the signalling manager an earlier test made is dropped.
        Field manager = WebSocketSignallingManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        WebSocketSignallingManager.pendingRequests.clear();
        WebSocketSignallingManager.numberSet.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        // The phone's default ringtone, which rings for an incoming conference.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        switchServer = new SwitchServer(0);
        conference = new ConferenceServer();
        Accounts.put("7001", "secret1");
        Accounts.put("7002", "secret2");
        Accounts.put("7003", "secret3");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", "7001").putString("password", "secret1")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port()))
                .putString("im_server", conference.url()).commit();
        DataHelper.getInstance(app).createGroup(GROUP, "Friends", "7001;7002;7003", 1, null, 0);
        Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> WebSocketSignallingManager.getConnectionState() == WebSocketSignallingManager.WebSocketConnectionState.REGISTERED);
        b = new Member("7002", "secret2");
        c = new Member("7003", "secret3");
    }

    /** The signalling clients live in statics, as in the app's one process. */
    @After
    public void stop() throws Exception {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        WebSocketSignallingManager.disconnect();
        SIPProvider.getInstance().shutdown(false);
        b.closeBlocking();
        c.closeBlocking();
        conference.stop();
        switchServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The host's part: the screen the app started, built. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(type.getName())) next = shadowOf(app).getNextStartedActivity();
            intent[0] = next;
            return next != null;
        });
        return open(type, intent[0]);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static List<String> members(JsonArray body) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) numbers.add(body.get(i).getAsJsonObject().get("mem").getAsString());
        return numbers;
    }

    @Test
    public void aGroupsConferenceIsJoinedLeftAndEnded() throws Exception {
        ChatWindowActivity chat = open(ChatWindowActivity.class, new Intent(app, ChatWindowActivity.class).putExtra("KEY_GROUP_ID", GROUP));
        chat.findViewById(R.id.btnVideoCall).performClick();
        AVConferenceCallActivity call = started(AVConferenceCallActivity.class);

        // The others are invited; 7002 joins and calls the app, then 7003 joins and calls both.
        assertEquals("7001", b.awaitType(201).get("uid").getAsString());
        c.awaitType(201);
        b.send(object("type", 203, "uid", "7002", "gid", Long.parseLong(GROUP), "video", 1));
        assertTrue(members(b.awaitReply(203).getAsJsonArray("body")).contains("7001"));
        b.offer("7001");
        assertEquals("answer", b.await(m -> m.has("type") && m.get("type").getAsInt() == 250
                && m.getAsJsonObject("body").get("wbRtcMsgType").getAsString().equals("sdp")).getAsJsonObject("body").getAsJsonObject("wbRtcMsg").get("type").getAsString());
        c.send(object("type", 203, "uid", "7003", "gid", Long.parseLong(GROUP), "video", 1));
        List<String> inCall = members(c.awaitReply(203).getAsJsonArray("body"));
        assertTrue(inCall.contains("7001") && inCall.contains("7002"));
        c.offer("7001");
        c.offer("7002");
        assertEquals("7003", b.await(m -> m.has("type") && m.get("type").getAsInt() == 250 && m.get("uid").getAsString().equals("7003")).get("uid").getAsString());
        waitFor(() -> call.peers.containsKey("7002") && call.peers.containsKey("7003"));

        // 7002 leaves: the app drops its tile and 7003 is told.
        b.send(object("type", 204, "uid", "7002", "gid", Long.parseLong(GROUP)));
        assertEquals("7002", c.await(m -> m.has("type") && m.get("type").getAsInt() == 206 && m.get("sub").getAsInt() == 1).get("uid").getAsString());
        waitFor(() -> !call.peers.containsKey("7002") && call.peers.containsKey("7003"));

        // The app ends its call; with one member left the conference ends for everyone.
        call.findViewById(R.id.endCallButton).performClick();
        assertTrue(call.isFinishing());
        screens.remove(screens.size() - 1).pause().stop().destroy();
        assertEquals(2, c.await(m -> m.has("type") && m.get("type").getAsInt() == 206 && m.get("sub").getAsInt() == 2).get("sub").getAsInt());
        b.awaitType(205);
        waitFor(() -> {
            try (Cursor messages = GroupMessageDatabase.GroupMessageQuery.searchGroupMessages(GROUP, false, "")) {
                while (messages.moveToNext())
                    if (messages.getString(messages.getColumnIndex("messagecontent")).startsWith("Last conference call duration was")) return true;
            }
            return false;
        });
    }

    @Test
    public void joiningAnEndedConferenceIsRefused() throws Exception {
        // 7002 starts the group's conference: the app rings with the incoming screen.
        JsonObject create = object("type", 200, "uid", "7002", "gid", Long.parseLong(GROUP), "video", 1);
        JsonArray listed = new JsonArray();
        for (String member : new String[]{"7001", "7002", "7003"}) listed.add(object("mem", member));
        create.add("body", listed);
        b.send(create);
        AVConferenceCallActivity ringing = started(AVConferenceCallActivity.class);

        // 7002 gives up before anyone answers: the conference ends and the screen closes.
        b.send(object("type", 204, "uid", "7002", "gid", Long.parseLong(GROUP)));
        waitFor(ringing::isFinishing);
        screens.remove(screens.size() - 1).pause().stop().destroy();

        // Accept on the notification left behind joins a conference that no longer runs.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent accept = shadowOf(shadowOf(notifications).getNotification(40006).actions[0].actionIntent).getSavedIntent();
        AVConferenceCallActivity late = open(AVConferenceCallActivity.class, accept);
        waitFor(late::isFinishing);
        assertEquals("Joining to the group call failed", ShadowToast.getTextOfLatestToast());
    }
}
