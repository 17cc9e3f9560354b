package com.elvalio.itelmobiledialer.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.gcmservice.GCMMessageReceiver;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppReset;
import com.elvalio.itelmobiledialer.util.BadgeIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.Nonces;
import standin.SwitchServer;

/**
 * Push delivery is not rebuilt: the test hands each push to ReveFirebaseMessagingService as the
 * host does, then starts the service it asks for. The app is 2001, the sender 2002.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String CRLF = "\r\n", A = "2001", B = "2002";
    private final Application app = RuntimeEnvironment.getApplication();
    private SwitchServer switchServer;
    private ServiceController<DialerService> dialerService;

    @Before
    public void start() throws Exception {
        SIPProvider.sipUsername = ""; // the account is read anew from the preferences, as after a log-out
        switchServer = new SwitchServer(0);
        Accounts.put(A, "pa");
        Accounts.put(B, "pb");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", A).putString("password", "pa")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
    }

    /** The signalling client lives in statics, as in the app's one process. */
    @After
    public void stop() {
        GCMMessageReceiver.audioCallPending = false;
        SIPProvider.sipUsername = "";
        if (dialerService != null) dialerService.destroy();
        if (SIPProvider.getInstance() != null) SIPProvider.getInstance().shutdown(false);
        switchServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the clock moves on, so that the service's delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A plain SIP endpoint registers user and sends the app a message. */
    private void sipUser(String user, String password, String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            socket.setSoTimeout(5000);
            String register = "REGISTER sip:127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + CRLF
                    + "From: <sip:" + user + "@127.0.0.1>;tag=" + user + CRLF + "To: <sip:" + user + "@127.0.0.1>" + CRLF
                    + "Call-ID: reg" + user + CRLF + "CSeq: 1 REGISTER" + CRLF + "Expires: 600" + CRLF + "%s" + "Content-Length: 0" + CRLF + CRLF;
            String challenge = exchange(socket, String.format(register, ""));
            String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
            exchange(socket, String.format(register, "Authorization: Digest username=\"" + user + "\", nonce=\"" + nonce
                    + "\", response=\"" + Nonces.digest(nonce, user, password) + "\"" + CRLF));
            send(socket, "MESSAGE sip:" + A + "@127.0.0.1 SIP/2.0" + CRLF + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + CRLF
                    + "From: <sip:" + user + "@127.0.0.1>;tag=peer" + CRLF + "To: <sip:" + A + "@127.0.0.1>" + CRLF
                    + "Call-ID: p1@127.0.0.1" + CRLF + "CSeq: 1 MESSAGE" + CRLF + "Timestamp: " + System.currentTimeMillis() + CRLF
                    + "X-iTelInfo: e2e=0;OCID=p1@127.0.0.1;" + CRLF + "Content-Type: text/plain" + CRLF
                    + "Content-Length: " + message.length() + CRLF + CRLF + message);
        }
    }

    private void send(DatagramSocket socket, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", switchServer.port())));
    }

    private String exchange(DatagramSocket socket, String text) throws Exception {
        send(socket, text);
        byte[] buffer = new byte[4096];
        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
        socket.receive(answer);
        return new String(buffer, 0, answer.getLength(), StandardCharsets.UTF_8);
    }

    /** The push as the host hands it over; the service it starts is returned. */
    private Intent push(String type, String number, String callId) {
        ReveFirebaseMessagingService fcm = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app").addData("type", type).addData("number", number)
                .addData("message", "").addData("CallID", callId).build());
        return shadowOf(app).getNextStartedService();
    }

    private int count(String sql, String... args) {
        try (Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    @Test
    public void aTextPushMakesTheServiceFetchSaveAndNotifyTheMessage() throws Exception {
        // The app is away: the switch keeps B's message and the push wakes the app for it.
        sipUser(B, "pb", "are you there?");
        Intent wake = push("1", B, "p1@127.0.0.1");
        assertEquals(DialerService.class.getName(), wake.getComponent().getClassName());
        assertEquals(B, wake.getStringExtra("push_from"));
        dialerService = Robolectric.buildService(DialerService.class, wake).create().startCommand(0, 1);
        waitFor(() -> count("select * from messages where number=? and messagecontent=?", B, "are you there?") == 1);
        waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void aCallPushWakesTheServiceForTheCall() throws Exception {
        Intent wake = push("0", B, "c1@127.0.0.1");
        assertTrue(wake.hasExtra("got_push"));
        assertTrue(GCMMessageReceiver.audioCallPending);
        dialerService = Robolectric.buildService(DialerService.class, wake).create().startCommand(0, 1);
        waitFor(() -> switchServer.isRegistered(A));
    }

    @Test
    public void bootOpensTheMainScreenOnlyWithAutostartSet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        app.getSharedPreferences("DialerPref", 0).edit().putInt("autostart", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The next start of BadgeIntentService, the other services' starts skipped. */
    private Intent nextBadge() {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(BadgeIntentService.class.getName())) return i;
        }
        throw new AssertionError("no badge");
    }

    @Test
    public void theBadgeFollowsTheUnreadMessages() throws Exception {
        app.getSharedPreferences("DialerPref", 0).edit().putBoolean("check_update_automatically", false).commit();
        push("4", "", "s1");
        Robolectric.buildActivity(RootActivity.class).setup();
        assertEquals(1, nextBadge().getIntExtra("badgeCount", 0));
        push("4", "", "s2");
        AppReset.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        Intent badge = nextBadge();
        assertEquals(2, badge.getIntExtra("badgeCount", 0));
        Robolectric.buildService(BadgeIntentService.class, badge).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals("Chats (2)", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
    }
}
